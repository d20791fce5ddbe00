package plugin.obbelia;

import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;

/**
 * This class holds a reference to the newest payment response and sends a
 * new callback event from within the UI thread.
 */
class SendResponseTask implements Runnable {
	final LuaLoader loader;
	final boolean forceRefresh;
	final ObbeliaPaymentResponse response;
	final CoronaRuntimeTaskDispatcher dispatcher;

	SendResponseTask(LuaLoader loader, boolean forceRefresh,
					 ObbeliaPaymentResponse response, CoronaRuntimeTaskDispatcher dispatcher) {
		this.loader = loader;
		this.forceRefresh = forceRefresh;
		this.response = response;
		this.dispatcher = dispatcher;
	}

	@Override
	public void run() {
		// With no per-payment listener, or when forced, the response is sent now and the cache is
		// cleared. Otherwise it is parked in pendingResponse for a later refresh.
		if (loader.listenerRef == CoronaLua.REFNIL || forceRefresh) {
			loader.pendingResponse = null;
			dispatcher.send(new LuaCompleteTask(this));
		}
		else {
			loader.pendingResponse = response;
		}
	}
}
