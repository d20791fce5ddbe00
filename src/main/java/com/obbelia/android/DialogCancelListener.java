/*
 * Cancelling a dialog that uses this listener does not end the flow; it shows dialog 2 instead.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {

	final ObbeliaActivity activity;

	DialogCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showDialog(2);
	}

}
