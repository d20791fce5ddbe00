package plugin.obbelia;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.obbelia.android.DebugLog;
import com.naef.jnlua.LuaState;

/**
 * Inside the runtime, calls the findPayment callback once with a billing result that holds the
 * status, the (encoded) product name and the service id.
 */
class LuaServiceResultTask implements CoronaRuntimeTask {

    final LuaStatusNotifyTask parent;

    LuaServiceResultTask(LuaStatusNotifyTask parent) {
        this.parent = parent;
    }

    // -10000 is the Lua registry index; -1 marks a listener reference that is not set
    @Override
    public void executeUsing(CoronaRuntime runtime) {
        try {
            LuaState L = runtime.getLuaState();
            LuaNonConsumableStatusThread query = parent.parent;
            if (query.requestId != -1) {
                L.rawGet(-10000, query.requestId);
                L.unref(-10000, query.requestId);
                query.loader.pushBillingResult(L, parent.status, null, null, null, null, null, null,
                                query.productName, null, query.serviceId, null);
                L.call(1, 0);
            }
        } catch (Exception e) {
            DebugLog.logError("findPayment", e);
        }
    }

}
