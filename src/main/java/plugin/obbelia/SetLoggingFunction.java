package plugin.obbelia;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Library function "setLoggingEnabled"; the work is done by LuaLoader.setLoggingEnabled.
 */
class SetLoggingFunction implements NamedJavaFunction {
    final LuaLoader loader;

    SetLoggingFunction(LuaLoader plugin) {
        loader = plugin;
    }

    @Override
    public String getName() {
        return "setLoggingEnabled";
    }

    @Override
    public int invoke(LuaState L) {
        return loader.setLoggingEnabled(L);
    }

}
