/*
 * A cancel calls the activity's cancel with false and then logs "Payment canceled" with the
 * activity's analytics map.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class ConfirmCancelListener implements DialogInterface.OnCancelListener {
	final ObbeliaActivity activity;
	
	ConfirmCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {						
		activity.cancel(false);
		Statistics.logEventWithParams("Payment canceled", activity.buildAnalyticsMap());
	}
}
