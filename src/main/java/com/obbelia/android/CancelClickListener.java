package com.obbelia.android;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder dialog;
    CancelClickListener(CcbActionDialogBuilder dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.logStep("Cancel clicked");
        dialog.cancelListener.onCancel(dialog.dialog);
    }
}
