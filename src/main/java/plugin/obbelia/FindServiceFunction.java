package plugin.obbelia;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Library function "findService"; the work is done by LuaLoader.findService.
 */
class FindServiceFunction implements NamedJavaFunction {
    final LuaLoader loader;

    FindServiceFunction(LuaLoader plugin) {
        loader = plugin;
    }

    @Override
    public String getName() {
        return "findService";
    }

    @Override
    public int invoke(LuaState L) {
        return loader.findService(L);
    }

}
