/*
 * Shows one processing text in a dialog and schedules the next, stepping through the activity's
 * texts while the dialog stays visible.
 */
package com.obbelia.android;

import android.app.Dialog;
import android.widget.TextView;

class ProcessingTextRunnable implements Runnable {			
	final ObbeliaActivity activity;
	final Dialog dialog;
	final int index;
	
	ProcessingTextRunnable(ObbeliaActivity activity, Dialog dialog, int index) {
		this.activity = activity;
		this.dialog = dialog;
		this.index = index;
	}
	
	@Override
	public void run() {
		// schedule next text only if this dialog is visible
		if (dialog.isShowing()) {
			// Once index reaches the array length the chain stops, leaving the last text on
			// screen.
			if (index < activity.processingTexts.length) {
				((TextView) dialog.findViewById(1)).setText(activity.processingTexts[index]);
				activity.scheduleProcessingText(dialog, index + 1);
			}
		}
	}						
}
