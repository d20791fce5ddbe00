package plugin.obbelia;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

/**
 * Same shared setter, here under "icon" with last argument 2.
 */
class SetIconFunction implements JavaFunction {
    final LuaLoader loader;
    
    SetIconFunction(LuaLoader plugin) {
        loader = plugin;
    }
    
    @Override
    public int invoke(LuaState L) {
        return loader.setOptionalValue(L, "icon", 2);
    }
    
}
