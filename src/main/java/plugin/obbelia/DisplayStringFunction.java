/*
 * Lua-callable function that passes its Lua state to the loader's shared setter under key
 * "displayString", with last argument 0, and returns its result.
 */
package plugin.obbelia;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

class DisplayStringFunction implements JavaFunction {
    final LuaLoader loader;
    
    DisplayStringFunction(LuaLoader plugin) {
        this.loader = plugin;
    }
    
    @Override
    public int invoke(LuaState L) {
        return loader.setOptionalValue(L, "displayString", 0);
    }
}
