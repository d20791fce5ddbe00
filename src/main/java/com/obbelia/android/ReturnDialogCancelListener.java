/*
 * On cancel, goes to dialog 1 for payment mode 4 with an action dialog, and to dialog 2 otherwise.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class ReturnDialogCancelListener implements DialogInterface.OnCancelListener {
	final ObbeliaActivity activity;		
	
	ReturnDialogCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// service is checked first, so a null service falls to dialog 2 without being read.
		if ((activity.service != null) &&
				(activity.actionDialog != null) && (activity.service
						.getPaymentMode() == 4)) {
			activity.showDialog(1);
		} else {
			activity.showDialog(2);
		}					
	}
}
