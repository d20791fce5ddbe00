/*
 * Routes payment-flow callbacks back to the owning activity and its obbeliaService. Actions are
 * split by type: HTTP actions show dialog 0 and run with the activity's message and request id,
 * and any other action closes dialog 1 first. Dialog events are compared case-insensitively
 * against fixed strings, and http or https URLs are opened in an external viewer. getBraintree
 * builds an encryption helper from the service's key each time it is asked.
 */
package com.obbelia.android;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.braintreegateway.encryption.Braintree;
import com.obbelia.android.lib.model.HttpAction;
import com.obbelia.android.lib.model.Action;

class ActivityActionListener implements PaymentListener {

	final ObbeliaActivity activity;

	ActivityActionListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onActionResult(Action action) {
		DebugLog.logDebug("Action: " + action.getName());
        if(action instanceof HttpAction) {
            activity.showDialog(0);
            activity.obbeliaService.performHttpAction((HttpAction)action, this.activity.message, this.activity.requestId);
        } else {
            activity.removeDialog(1);
            activity.obbeliaService.performAction(action);
        }
	}

	@Override
    public void onDialogEvent(String event) {
        DebugLog.logDebug("Event: " + event);
        if(event.equalsIgnoreCase("obbelia:dialog/terms")) {
            // This dialog is created and shown directly instead of through showDialog, with the
            // activity's shared back-key listener attached.
            Dialog d = activity.createAcceptDialog(-1);
            d.setOnKeyListener(ObbeliaActivity.backKeyListener);
            d.show();
        } else if(event.equalsIgnoreCase("obbelia:dialog/help")) {
            activity.showDialog(4);
        } else if(event.equalsIgnoreCase("obbelia:dialog/action")) {
            activity.removeDialog(1);
            activity.showDialog(1);
        } else if (event.equalsIgnoreCase("obbelia:dialog/restart")){
            activity.removeDialog(1);
            activity.finalizePayment();
        } else if (event.equalsIgnoreCase("obbelia:finish")){
            activity.onPaymentProcessed(activity.message);
        } else if(event.equalsIgnoreCase("obbelia:dialog/state")){
        	activity.showDialog(16);
        } else if(event.indexOf("http://") == 0 || event.indexOf("https://") == 0) {
        	try {
        		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(event));
        		activity.startActivity(i);
        	} catch (Exception e) {
        		DebugLog.logError("Bad url", e);
        	}
        }
    }
    
	@Override
	public Braintree getBraintree() {
		// The result is null when there is no service, no key, or the Braintree constructor
		// throws, so callers must handle null.
		Braintree bt = null;
		if (activity.service != null && activity.service.getCcbEncKey() != null) {
    		try {
    			bt = new Braintree(activity.service.getCcbEncKey());
    		} catch (Exception e) {
        		DebugLog.logError("Bad key", e);
        	}
    		
    	}
		return bt;
	}
}
