package plugin.obbelia;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.obbelia.android.fb;
import com.obbelia.android.fc;

/**
 * Takes the message and status out of the result and moves to the UI thread. From there they are
 * forwarded to the Lua runtime through the dispatcher.
 */
class LuaBillingCallback implements fc {

    final LuaLoader loader;
    final int requestId;
    final CoronaRuntimeTaskDispatcher dispatcher;

    LuaBillingCallback(LuaLoader loader, int requestId, CoronaRuntimeTaskDispatcher dispatcher) {
        this.loader = loader;
        this.requestId = requestId;
        this.dispatcher = dispatcher;
    }

    @Override
    public void a(fb result) {
        final String message = result.b;
        final int status = result.c;
        loader.activity.runOnUiThread(new LuaBillingDispatchTask(this, status, message));
    }
}
