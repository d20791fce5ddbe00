package plugin.obbelia;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

/**
 * Shared setter for two fields at once: "serviceId" from argument 2 and "appSecret" from argument 3.
 */
class SetServiceFunction implements JavaFunction {
    final LuaLoader loader;

    SetServiceFunction(LuaLoader plugin) {
        loader = plugin;
    }

    @Override
    public int invoke(LuaState L) {
        return loader.setFields(L, "serviceId", "appSecret", 0);
    }

}
