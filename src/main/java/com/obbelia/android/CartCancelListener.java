/*
 * Cancelling calls the activity's cancel with false, then logs a "Payment canceled" event built
 * from the activity's analytics map.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class CartCancelListener implements DialogInterface.OnCancelListener {
	final ObbeliaActivity activity;
	
	CartCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {					
		activity.cancel(false);
		Statistics.logEventWithParams("Payment canceled", activity.buildAnalyticsMap());
	}
}
