/*
 * Cancelling the dialog finishes the whole activity, not just the dialog.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class MessageCancelListener implements DialogInterface.OnCancelListener {	
	final ObbeliaActivity activity;
	
	MessageCancelListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();		
	}
}
