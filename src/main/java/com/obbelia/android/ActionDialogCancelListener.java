/*
 * Cancelling a dialog that uses this listener submits the activity's payment first, then removes
 * dialog 1 so that a later showDialog(1) builds it anew.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class ActionDialogCancelListener implements DialogInterface.OnCancelListener {

	final ObbeliaActivity activity;

	ActionDialogCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.submitPayment();
		activity.removeDialog(1);
	}
}
