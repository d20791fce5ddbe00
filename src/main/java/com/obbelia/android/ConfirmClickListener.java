/*
 * Handles clicks on the buttons behind dialog 7. View id 4 shows dialog 3, logs the acceptance and
 * finalizes the payment; id 5 cancels and logs two decline events. Any other id returns after
 * dialog 7 has already been dismissed.
 */
package com.obbelia.android;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {

	final ObbeliaActivity activity;

	ConfirmClickListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		try {
			activity.dismissDialog(7);
			switch (v.getId()) {
				case 4:
					activity.showDialog(3);

					Statistics.logEventWithParams("Payment confirmation accepted", activity.buildAnalyticsMap());

					activity.finalizePayment();
					break;
				case 5:
					activity.cancel(false);
					Statistics.logEventWithParams("Payment confirmation declined", activity.buildAnalyticsMap());
					Statistics.logEventWithParams("Payment declined", activity.buildAnalyticsMap());
					break;
				default:
					return;
			}
		} catch (Exception e) {
			ObbeliaLog.reportUnhandled(e);
			activity.onPaymentProcessed(activity.message);
		}
	}
}
