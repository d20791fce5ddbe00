/*
 * Background thread that queries the non-consumable payment status for one service and product. It
 * then moves to the UI thread with a LuaFindPaymentDispatchTask, which forwards the status to the
 * Corona dispatcher. The callbackRef and dispatcher are stored here so the later tasks can read
 * them through their parent link.
 */
package plugin.obbelia;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.obbelia.android.Obbelia;

class LuaNonConsumableStatusThread extends Thread {

    final LuaLoader loader;
    final String serviceId;
    final String appSecret;
    final String productName;
    final int callbackRef;
    final CoronaRuntimeTaskDispatcher dispatcher;

    LuaNonConsumableStatusThread(LuaLoader loader, String serviceId, String appSecret,
                    String productName, int callbackRef, CoronaRuntimeTaskDispatcher dispatcher) {
        this.loader = loader;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        this.productName = productName;
        this.callbackRef = callbackRef;
        this.dispatcher = dispatcher;
    }
    
    @Override
    public void run() {
        // This query runs off the UI thread, and the int status it returns is passed on unchanged.
        int status = Obbelia.getNonConsumablePaymentStatus(loader.activity, serviceId,
                        appSecret, productName);
        loader.activity.runOnUiThread(new LuaFindPaymentDispatchTask(this, status));
    }
}
