package plugin.obbelia;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.sqlite.SQLiteDatabase;

import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.obbelia.android.cb;
import com.obbelia.android.dr;
import com.obbelia.android.lib.model.w;

/**
 * When the UI state flag turns true, resends the loader's held response if the record found for
 * its message id has the same billing status.
 */
class LuaPreferencesListener implements OnSharedPreferenceChangeListener {
    
    final LuaLoader loader;
    final CoronaRuntimeTaskDispatcher dispatcher;
    
    LuaPreferencesListener(LuaLoader loader, CoronaRuntimeTaskDispatcher dispatcher) {
        this.loader = loader;
        this.dispatcher = dispatcher;
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("plugin.obbelia.UI_STATE_CHANGE") && prefs.getBoolean("plugin.obbelia.UI_STATE_CHANGE", false)) {
            PaymentResponseHolder response = loader.pendingResponse;
            if (response != null) {
                long messageId = 0;
                try {
                    // A null or non-numeric id leaves 0 and nothing is sent; "42" is looked up as
                    // 42.
                    messageId = Long.valueOf(response.messageId);
                } catch (NumberFormatException e) {}
                
                if(messageId > 0) {
                    cb pd = cb
                                    .a(loader.activity.getApplicationContext());
                    SQLiteDatabase db = pd.a();
                    try {
                        w msg = w.a(db, messageId);
                        if (msg != null 
                                        && msg.f() == response.billingStatus) {
                            // Sent with the UI flag as true, the state that triggered this
                            // listener.
                            loader.runOnUiThreadResponse(dispatcher, response, true);
                        }
                    } catch (Exception e) {
                        dr.b("registerPreferencesListener", e);
                    } finally {
                        // Runs whether or not the lookup throws.
                        pd.b();
                    }
                }
            }
        }
    }
}
