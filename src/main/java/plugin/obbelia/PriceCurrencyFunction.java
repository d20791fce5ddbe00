/*
 * Lua-callable function that passes its Lua state to the loader's shared setter under key
 * "priceCurrency", with last argument 0.
 */
package plugin.obbelia;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

class PriceCurrencyFunction implements JavaFunction {
    final LuaLoader loader;
    
    PriceCurrencyFunction(LuaLoader plugin) {
        loader = plugin;
    }

    @Override
    public int invoke(LuaState L) {
        return loader.setOptionalValue(L, "priceCurrency", 0);
    }

}
