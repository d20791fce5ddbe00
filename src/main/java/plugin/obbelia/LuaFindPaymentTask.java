package plugin.obbelia;

import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.obbelia.android.DebugLog;
import com.naef.jnlua.LuaState;

/**
 * Inside the runtime, calls the findPayment callback once with a billing result that holds the
 * status, the (encoded) product name and the service id.
 */
class LuaFindPaymentTask implements CoronaRuntimeTask {

    final LuaFindPaymentDispatchTask parent;

    LuaFindPaymentTask(LuaFindPaymentDispatchTask parent) {
        this.parent = parent;
    }

    @Override
    public void executeUsing(CoronaRuntime runtime) {
        try {
            LuaState L = runtime.getLuaState();
            LuaNonConsumableStatusThread query = parent.parent;
            if (query.callbackRef != CoronaLua.REFNIL) {
                L.rawGet(LuaState.REGISTRYINDEX, query.callbackRef);
                L.unref(LuaState.REGISTRYINDEX, query.callbackRef);
                query.loader.pushBillingResult(L, parent.status, null, null, null, null, null, null,
                                query.productName, null, query.serviceId, null);
                L.call(1, 0);
            }
        } catch (Exception e) {
            DebugLog.logError("findPayment", e);
        }
    }

}
