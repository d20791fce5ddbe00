package com.obbelia.android;

import android.content.DialogInterface;

class DialogCancelListener2 implements DialogInterface.OnCancelListener {
	final CcbActionDialogBuilder dialog;

	DialogCancelListener2(CcbActionDialogBuilder dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		dialog.state = 0;
		dialog.onError("obbelia:dialog/action");
	}
}
