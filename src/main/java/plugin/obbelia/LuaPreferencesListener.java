/*
 * Re-delivers the loader's pending payment response when the UI-state flag in shared preferences
 * becomes true. The response's broadcast message id is looked up in the payment database. The
 * response goes to runOnUiThreadResponse, with the visible flag set, only when a stored message
 * exists with the same billing status.
 */
package plugin.obbelia;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.sqlite.SQLiteDatabase;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.obbelia.android.DebugLog;
import com.obbelia.android.PaymentDatabase;
import com.obbelia.android.lib.model.Message;

class LuaPreferencesListener implements OnSharedPreferenceChangeListener {
    
    final LuaLoader loader;
    final CoronaRuntimeTaskDispatcher dispatcher;
    
    LuaPreferencesListener(LuaLoader loader, CoronaRuntimeTaskDispatcher dispatcher) {
        this.loader = loader;
        this.dispatcher = dispatcher;
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A change to another key, or the flag being set to false, is ignored.
        if (key.equals("plugin.obbelia.UI_STATE_CHANGE") && prefs.getBoolean("plugin.obbelia.UI_STATE_CHANGE", false)) {
            ObbeliaPaymentResponse response = loader.pendingResponse;
            if (response != null) {
                // A null or non-numeric id makes Long.valueOf throw NumberFormatException, which
                // leaves messageId at 0 and skips the lookup. The same applies to an id of 0 or a
                // negative id.
                long messageId = 0;
                try {
                    messageId = Long.valueOf(response.getBroadcastMessageId());
                } catch (NumberFormatException e) {}
                
                if(messageId > 0) {
                    PaymentDatabase paymentDatabase = PaymentDatabase
                                    .getInstance(loader.activity.getApplicationContext());
                    SQLiteDatabase db = paymentDatabase.getDatabase();
                    try {
                        Message msg = Message.findById(db, messageId);
                        // A stored message whose billing status differs from the response's
                        // suppresses delivery.
                        if (msg != null 
                                        && msg.getBillingStatus() == response.getBillingStatus()) {
                            loader.runOnUiThreadResponse(dispatcher, response, true);
                        }
                    } catch (Exception e) {
                        DebugLog.logError("registerPreferencesListener", e);
                    } finally {
                        // The database is closed in finally, so it is released even when the
                        // lookup or the delivery throws.
                        paymentDatabase.closeDatabase();
                    }
                }
            }
        }
    }
}
