package plugin.obbelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * Receives payment status broadcasts and forwards them to the native callback on the UI thread.
 */
class PaymentStatusReceiver extends BroadcastReceiver {
	final S3ELoader loader;

	PaymentStatusReceiver(S3ELoader loader) {
		super();
		this.loader = loader;
	}

	public void onReceive(Context context, Intent intent) {
		ObbeliaPaymentResponse response = new ObbeliaPaymentResponse(intent.getExtras());
		// Cached before posting, so pendingResponse holds the newest response even before the
		// UI-thread task runs.
		loader.pendingResponse = response;
		// The native callback runs on the UI thread, not the broadcast thread.
		LoaderActivity.m_Activity.runOnUiThread(new StatusCallbackTask(this, response));
	}
}
