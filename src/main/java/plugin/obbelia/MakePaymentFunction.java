package plugin.obbelia;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Library function "makePayment"; the work is done by LuaLoader.makePayment.
 */
class MakePaymentFunction implements NamedJavaFunction {
    final LuaLoader loader;

    MakePaymentFunction(LuaLoader plugin) {
        loader = plugin;
    }

    @Override
    public String getName() {
        return "makePayment";
    }

    @Override
    public int invoke(LuaState L) {
        return loader.makePayment(L);
    }

}
