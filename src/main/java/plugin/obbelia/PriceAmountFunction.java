/*
 * Lua-callable function that passes its Lua state to the loader's shared setter under key
 * "priceAmount", with last argument 0.
 */
package plugin.obbelia;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

class PriceAmountFunction implements JavaFunction {
    final LuaLoader loader;
    
    PriceAmountFunction(LuaLoader plugin) {
        loader = plugin;
    }
    
    @Override
    public int invoke(LuaState L) {
        return loader.setOptionalValue(L, "priceAmount", 0);
    }

}
