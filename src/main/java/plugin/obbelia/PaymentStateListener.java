/*
 * Counterpart of LuaPreferencesListener for the S3E loader. When the UI-state flag turns true, it
 * takes the loader's pending response and looks up its message id in the payment database. If a
 * stored message has the same billing status, a PendingStatusCallbackTask is posted to the UI
 * thread.
 */
package plugin.obbelia;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.DebugLog;
import com.obbelia.android.PaymentDatabase;
import com.obbelia.android.lib.model.Message;
import com.ideaworks3d.marmalade.LoaderActivity;

class PaymentStateListener implements OnSharedPreferenceChangeListener {
    
    final S3ELoader loader;
    
    PaymentStateListener (S3ELoader loader){
        this.loader = loader;
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("plugin.obbelia.UI_STATE_CHANGE") && prefs.getBoolean("plugin.obbelia.UI_STATE_CHANGE", false)) {
            ObbeliaPaymentResponse pending = loader.pendingResponse;
            if (pending != null) {
                // The pending response is cleared before any check, so it is used once even when
                // the id is invalid, no message matches or the lookup throws. A later flag change
                // then finds null and does nothing.
                loader.pendingResponse = null;
                long messageId = 0;
                try {
                    messageId = Long.valueOf(pending.getBroadcastMessageId());
                } catch (NumberFormatException e) {}
                // A null or non-numeric id leaves messageId at 0, and then the database is never
                // opened.
                if (messageId > 0) {
                    PaymentDatabase paymentDatabase = PaymentDatabase
                                    .getInstance(LoaderActivity.m_Activity
                                                    .getApplicationContext());
                    SQLiteDatabase db = paymentDatabase.getDatabase();
                    try {
                        Message msg = Message.findById(db, messageId);
                        if (msg != null
                                        && msg.getBillingStatus() == pending
                                                        .getBillingStatus()) {
                            LoaderActivity.m_Activity
                                            .runOnUiThread(new PendingStatusCallbackTask(this, pending));
                        }
                    } catch (Exception e) {
                        DebugLog.logError("registerPreferencesListener", e);
                    } finally {
                        // Closed in finally on every path after getDatabase.
                        paymentDatabase.closeDatabase();
                    }
                }
            }
        }
    }
}
