/*
 * Handles a dialog cancel by setting the builder's state to zero, then passing the builder a
 * dialog action event.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class OptionsDialogCancelListener implements DialogInterface.OnCancelListener {
	final CcbActionDialogBuilder builder;

	OptionsDialogCancelListener(CcbActionDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// The reset runs before the event call, so the builder's state is already zero when
		// onDialogEvent starts.
		builder.state = 0;
		builder.onDialogEvent("obbelia:dialog/action");
	}
}
