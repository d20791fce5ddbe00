/*
 * Reopens the dialog with the stored id whenever it is cancelled, so a cancel never closes it for
 * good.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class AcceptCancelListener implements DialogInterface.OnCancelListener {
	final ObbeliaActivity activity;
	final int dialogId;
	
	AcceptCancelListener(ObbeliaActivity activity, int dialogId) {
		this.activity = activity;
		this.dialogId = dialogId;
	}
	
	@Override
	public void onCancel(DialogInterface d) {
		// show the dialog again
		activity.showDialog(dialogId);
	}
}
