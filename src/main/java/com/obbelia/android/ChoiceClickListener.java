package com.obbelia.android;

import android.content.DialogInterface;

class ChoiceClickListener implements DialogInterface.OnClickListener {
	final CcbActionDialogBuilder dialog;

	ChoiceClickListener(CcbActionDialogBuilder dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		dialog.state = 0;
		dialogInterface.dismiss();
		// check if sub-dialog should be opened
		if (i == 0) {
			dialog.logStep("Change card clicked");
			dialog.state = 5;
			dialog.onError("obbelia:dialog/action");
		} else if (i == 1) {
			dialog.logStep("Change account clicked");
			dialog.state = 1;
			dialog.onError("obbelia:dialog/action");
		} else if (i == 2) {
			dialog.logStep("Create account clicked");
			dialog.state = 6;
			dialog.onError("obbelia:dialog/action");
		}
	}
}
