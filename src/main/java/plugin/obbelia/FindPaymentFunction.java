package plugin.obbelia;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Library function "findPayment"; the work is done by LuaLoader.findPayment.
 */
class FindPaymentFunction implements NamedJavaFunction {
    final LuaLoader loader;

    FindPaymentFunction(LuaLoader plugin) {
        loader = plugin;
    }

    @Override
    public String getName() {
        return "findPayment";
    }

    @Override
    public int invoke(LuaState L) {
        return loader.findPayment(L);
    }

}
