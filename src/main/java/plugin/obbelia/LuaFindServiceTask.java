package plugin.obbelia;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.obbelia.android.DebugLog;
import com.naef.jnlua.LuaState;

class LuaFindServiceTask implements CoronaRuntimeTask {
    
    final LuaBillingDispatchTask parent;
    
    LuaFindServiceTask(LuaBillingDispatchTask parent) {
        this.parent = parent;
    }

    // -10000 is the Lua registry index; -1 marks a listener reference that is not set
    @Override
    public void executeUsing(CoronaRuntime runtime) {
        try {
            LuaState L = runtime.getLuaState();
            // The request id is a registry reference to the caller's callback. It is released
            // right after the fetch, so each callback fires at most once.
            if (parent.parent.requestId != -1) {
                L.rawGet(-10000, parent.parent.requestId);
                L.unref(-10000, parent.parent.requestId);
                parent.parent.loader.pushServiceStatus(L, parent.status, parent.message);
                L.call(1, 0);
            }
        } catch (Exception e) {
            DebugLog.logError("findService", e);
        }
    }
    
}
