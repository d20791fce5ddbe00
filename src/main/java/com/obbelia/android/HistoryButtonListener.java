package com.obbelia.android;

import android.view.View;

/**
 * Back action from history: closes dialog 14 and reopens dialog 15.
 */
class HistoryButtonListener implements View.OnClickListener {
	final ObbeliaActivity activity;
	
	HistoryButtonListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// close dialog, go back
		activity.dismissDialog(14);
		// show the other dialog again
		activity.showDialog(15);
	}
}
