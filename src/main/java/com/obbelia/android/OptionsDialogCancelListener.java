package com.obbelia.android;

import android.content.DialogInterface;

class OptionsDialogCancelListener implements DialogInterface.OnCancelListener {
	final CcbActionDialogBuilder dialog;

	OptionsDialogCancelListener(CcbActionDialogBuilder dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		dialog.state = 0;
		dialog.onError("obbelia:dialog/action");
	}
}
