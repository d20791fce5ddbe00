/*
 * Dispatches button clicks by view id after dismissing dialog 2, which happens even for unknown
 * ids. Id 4 pays, 5 declines, 6 shows dialog 4 and logs the click, 7 shows dialog 6, and 11
 * finishes with success.
 */
package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;

class PaymentButtonClickListener implements View.OnClickListener {

	final ObbeliaActivity activity;

	PaymentButtonClickListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		try {
			activity.dismissDialog(2);
			switch (v.getId()) {
			case 4:
				// A confirmation text or HTML routes through dialog 7 and ConfirmClickListener.
				// Otherwise payment is finalized at once.
				if (!TextUtils.isEmpty(activity.service.getConfirmationText())
						|| !TextUtils.isEmpty(activity.service.getConfirmationHtml())) {
					activity.showDialog(7);
				} else {
					// With no confirmation content, dialog 3 is shown and finalizePayment runs in
					// the same click.
					activity.showDialog(3);
					activity.finalizePayment();
				}
				break;
			case 5:
				Statistics.logEventWithParams("Payment declined", activity
						.buildAnalyticsMap());

				activity.cancel(false);
				break;
			case 6:
				activity.showDialog(4);
				Statistics.logEventWithParams("Payment info clicked", activity
						.buildAnalyticsMap());
				break;
			case 7:
				activity.showDialog(6);
				break;
			case 11:
				activity.finishWithSuccess();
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
