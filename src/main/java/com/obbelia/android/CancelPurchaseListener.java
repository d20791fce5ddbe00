package com.obbelia.android;

import android.content.DialogInterface;

import java.util.Hashtable;

/*
 listener for processing dialog cancel event
 */
class CancelPurchaseListener implements DialogInterface.OnCancelListener {
	final ObbeliaActivity activity;
	
	CancelPurchaseListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {		
		// The payment is submitted whether or not a message exists to log.
		activity.submitPayment();
		if (activity.message != null) {
			// cancel event, let's log it
			Hashtable<String, String> eventParams = new Hashtable<String, String>();
			// seconds passed since the message was created
			eventParams.put("time", String.valueOf((System.currentTimeMillis() - activity.message.getCreatedAt()) / 1000));
			// Any non-zero opt-in status is logged as true.
			eventParams.put("Double opt-in", Boolean.toString(activity.message.getOptinStatus() != 0));
			eventParams.put("service id", activity.serviceId);
			// The time is whole seconds from integer division, so 2999 ms logs as 2.
			Statistics.logEventWithParams("Purchase canceled", eventParams);		
		}
	}			
}
