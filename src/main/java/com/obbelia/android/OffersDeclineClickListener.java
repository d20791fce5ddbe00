/*
 * The decline button closes dialog 12, logs "Offers declined" with no parameters (unlike the
 * cancel path), and finishes the activity.
 */
package com.obbelia.android;

import android.view.View;

class OffersDeclineClickListener implements View.OnClickListener {

	final ObbeliaActivity activity;

	OffersDeclineClickListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.dismissDialog(12);
		
		Statistics.logEvent("Offers declined");
		
		activity.finish();
	}

}
