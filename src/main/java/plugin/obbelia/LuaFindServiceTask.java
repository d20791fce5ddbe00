package plugin.obbelia;

import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.obbelia.android.DebugLog;
import com.naef.jnlua.LuaState;

class LuaFindServiceTask implements CoronaRuntimeTask {
    
    final LuaFindServiceDispatchTask parent;
    
    LuaFindServiceTask(LuaFindServiceDispatchTask parent) {
        this.parent = parent;
    }

    @Override
    public void executeUsing(CoronaRuntime runtime) {
        try {
            LuaState L = runtime.getLuaState();
            // callbackRef is a registry reference to the caller's callback. It is released
            // right after the fetch, so each callback fires at most once.
            if (parent.parent.callbackRef != CoronaLua.REFNIL) {
                L.rawGet(LuaState.REGISTRYINDEX, parent.parent.callbackRef);
                L.unref(LuaState.REGISTRYINDEX, parent.parent.callbackRef);
                parent.parent.loader.pushServiceStatus(L, parent.status, parent.serviceId);
                L.call(1, 0);
            }
        } catch (Exception e) {
            DebugLog.logError("findService", e);
        }
    }
    
}
