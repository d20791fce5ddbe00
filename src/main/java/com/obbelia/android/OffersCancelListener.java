/*
 * Cancelling the offers dialog closes dialog 12, logs an "Offers declined" event carrying the
 * service id, and finishes the activity.
 */
package com.obbelia.android;

import android.content.DialogInterface;

import java.util.HashMap;

class OffersCancelListener implements DialogInterface.OnCancelListener {

	final ObbeliaActivity activity;

	OffersCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.dismissDialog(12);
		
		HashMap<String, String> eventParams = new HashMap<String, String>();
		// activity.service must be non-null here, since getServiceId is called before finish.
		eventParams.put("service id", activity.service.getServiceId());
		Statistics.logEventWithParams("Offers declined", eventParams);
		
		activity.finish();
	}

}
