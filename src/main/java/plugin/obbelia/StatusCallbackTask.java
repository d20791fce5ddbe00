package plugin.obbelia;

import android.content.Context;

import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * This class holds a reference to the newest payment response and sends a
 * new callback event from within the UI thread.
 */
class StatusCallbackTask implements Runnable {
	final PaymentStatusReceiver receiver;
	final ObbeliaPaymentResponse response;

	StatusCallbackTask(PaymentStatusReceiver receiver, ObbeliaPaymentResponse response) {
		this.receiver = receiver;
		this.response = response;
	}

	@Override
	public void run() {
		//noinspection ConstantConditions
		boolean uiClosed = LoaderActivity.m_Activity
				.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE)
				.getBoolean("plugin.obbelia.UI_STATE_CHANGE", false);
		// 0 once the UI-state flag is true, otherwise -1. makePayment resets the flag to false
		// before each payment.
		receiver.loader.OnStatusChangeCallback(response, uiClosed ? 0 : -1);
	}
}
