package plugin.obbelia;

import android.content.Context;
import android.content.SharedPreferences;

import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * Clears the loader's paymentInProgress once the payment UI has closed, that is when the UI-state
 * flag that makePayment reset to false turns true. Gives up waiting after TIMEOUT_MILLIS, in case
 * the payment activity ended without reporting it.
 */
class PaymentWatcherThread extends Thread {

    static final long TIMEOUT_MILLIS = 15 * 60 * 1000;

    final S3ELoader loader;

    PaymentWatcherThread(S3ELoader loader) {
        this.loader = loader;
        setDaemon(true);
    }

    @Override
    public void run() {
        waitForUiClosed(LoaderActivity.m_Activity);
        loader.paymentInProgress = false;
    }

    /**
     * Returns once the UI-state flag is true, after TIMEOUT_MILLIS, or when the thread is
     * interrupted. PaymentPollThread waits the same way for the Lua loader.
     */
    static void waitForUiClosed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!prefs.getBoolean("plugin.obbelia.UI_STATE_CHANGE", false) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
