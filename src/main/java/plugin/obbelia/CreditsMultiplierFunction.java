/*
 * Lua-callable function that passes its Lua state to the loader's shared setter under key
 * "creditsMultiplier", with last argument 1, and returns its result.
 */
package plugin.obbelia;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

class CreditsMultiplierFunction implements JavaFunction {
    final LuaLoader loader;
    
    CreditsMultiplierFunction(LuaLoader plugin) {
        loader = plugin;
    }
    
    @Override
    public int invoke(LuaState L) {
        return loader.setOptionalValue(L, "creditsMultiplier", 1);
    }

}
