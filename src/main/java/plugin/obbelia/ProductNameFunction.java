/*
 * Lua-callable function that passes its Lua state to the loader's shared setter under key
 * "productName", with last argument 0.
 */
package plugin.obbelia;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

class ProductNameFunction implements JavaFunction {
    final LuaLoader loader;
    
    ProductNameFunction(LuaLoader plugin) {
        loader = plugin;
    }
    
    @Override
    public int invoke(LuaState L) {
        return loader.setOptionalValue(L, "productName", 0);
    }
}
