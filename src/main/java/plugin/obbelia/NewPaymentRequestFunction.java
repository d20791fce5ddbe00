package plugin.obbelia;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Library function "newPaymentRequest"; the work is done by LuaLoader.newPaymentRequest.
 */
class NewPaymentRequestFunction implements NamedJavaFunction {
    final LuaLoader loader;

    NewPaymentRequestFunction(LuaLoader plugin) {
        loader = plugin;
    }

    @Override
    public String getName() {
        return "newPaymentRequest";
    }

    @Override
    public int invoke(LuaState L) {
        return loader.newPaymentRequest(L);
    }

}
