/*
 * Any click handled by this listener closes the activity with finish.
 */
package com.obbelia.android;

import android.view.View;

class MessageButtonListener implements View.OnClickListener {
	final ObbeliaActivity activity;
	
	MessageButtonListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();		
	}
}
