package plugin.obbelia;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Library function "setStatusCallback"; the work is done by LuaLoader.setStatusCallback.
 */
class SetStatusCallbackFunction implements NamedJavaFunction {
    final LuaLoader loader;

    SetStatusCallbackFunction(LuaLoader plugin) {
        loader = plugin;
    }

    @Override
    public String getName() {
        return "setStatusCallback";
    }

    @Override
    public int invoke(LuaState L) {
        return loader.setStatusCallback(L);
    }

}
