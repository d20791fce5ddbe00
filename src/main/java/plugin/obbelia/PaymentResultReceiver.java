/*
 * Receives payment-result broadcasts and turns each intent's extras into a payment response for
 * the loader's runOnUiThreadResponse. Along with it goes whether the UI-state flag is currently
 * set in the shared preferences file.
 */
package plugin.obbelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;

class PaymentResultReceiver extends BroadcastReceiver {

    final CoronaRuntimeTaskDispatcher dispatcher;
    final LuaLoader loader;
    
    PaymentResultReceiver(LuaLoader plugin, CoronaRuntimeTaskDispatcher dispatcher) {
        this.loader = plugin;
        this.dispatcher = dispatcher;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag is read when each broadcast arrives, and it is false when it was never written.
        boolean uiVisible = loader.activity.getSharedPreferences("com.obbelia.android.PREFS",
                Context.MODE_PRIVATE).getBoolean(
                "plugin.obbelia.UI_STATE_CHANGE", false);
        loader.runOnUiThreadResponse(dispatcher, new ObbeliaPaymentResponse(intent.getExtras()),
                        uiVisible);
    }

}
