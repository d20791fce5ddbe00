/*
 * Handles a pick from a list dialog by closing the dialog and reopening the action dialog in the
 * state tied to the picked row.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class ChoiceClickListener implements DialogInterface.OnClickListener {
	final CcbActionDialogBuilder builder;

	ChoiceClickListener(CcbActionDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// State is reset before dismissing, so any index other than 0, 1 or 2 just closes the
		// dialog and leaves state 0. Rows 0, 1 and 2 set states 5, 1 and 6.
		builder.state = 0;
		dialogInterface.dismiss();
		// check if sub-dialog should be opened
		if (which == 0) {
			builder.logStep("Change card clicked");
			builder.state = 5;
			builder.onDialogEvent("obbelia:dialog/action");
		} else if (which == 1) {
			builder.logStep("Change account clicked");
			builder.state = 1;
			builder.onDialogEvent("obbelia:dialog/action");
		} else if (which == 2) {
			builder.logStep("Create account clicked");
			builder.state = 6;
			builder.onDialogEvent("obbelia:dialog/action");
		}
	}
}
