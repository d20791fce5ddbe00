package plugin.obbelia;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.obbelia.android.FetchListener;
import com.obbelia.android.FetchResult;

/**
 * Takes the service id and status out of the result and moves to the UI thread. From there they are
 * forwarded to the Lua runtime through the dispatcher.
 */
class LuaFindServiceListener implements FetchListener {

    final LuaLoader loader;
    final int callbackRef;
    final CoronaRuntimeTaskDispatcher dispatcher;

    LuaFindServiceListener(LuaLoader loader, int callbackRef, CoronaRuntimeTaskDispatcher dispatcher) {
        this.loader = loader;
        this.callbackRef = callbackRef;
        this.dispatcher = dispatcher;
    }

    @Override
    public void onResult(FetchResult result) {
        final String serviceId = result.serviceId;
        final int status = result.status;
        loader.activity.runOnUiThread(new LuaFindServiceDispatchTask(this, status, serviceId));
    }
}
