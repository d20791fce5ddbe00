package plugin.obbelia;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

/**
 * Shared setter under "setIcon"; siblings differ only in key and last argument.
 */
class SetIconFunction implements JavaFunction {
    final LuaLoader loader;
    
    SetIconFunction(LuaLoader plugin) {
        loader = plugin;
    }
    
    @Override
    public int invoke(LuaState L) {
        return loader.setOptionalValue(L, "setIcon", 2);
    }
    
}
