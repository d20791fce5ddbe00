/*
 * Cancelling this dialog dismisses dialog 14 and shows dialog 15 again in its place.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class HistoryCancelListener implements DialogInterface.OnCancelListener {
	final ObbeliaActivity activity;

	HistoryCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// close dialog
		activity.dismissDialog(14);
		// show the other dialog again
		activity.showDialog(15);		
	}
}
