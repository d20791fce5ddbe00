package com.obbelia.android;

import android.content.DialogInterface;

class CardDialogCancelListener implements DialogInterface.OnCancelListener {
    final CcbActionDialogBuilder dialog;
    CardDialogCancelListener(CcbActionDialogBuilder dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        if (dialog.params != null && dialog.params.get("__success__") != null) {
            dialog.onError("obbelia:finish");
        } else if (dialog.state == 0) {
            if ((dialog.dialogName.equals("add_credit_card") ||
                    dialog.dialogName.equals("verify_cvv"))
                    && (dialog.params == null || dialog.params.get("noRestart") == null)) {
                dialog.logStep("Back clicked");
                dialog.onError("obbelia:dialog/restart");
            } else {
                if (dialog.cancelListener != null) {
                    dialog.logStep("Cancel clicked");
                    dialog.cancelListener.onCancel(arg0);
                }
            }
        } else {
            if (dialog.dialogName.equals("setup_account")) {
                if (dialog.state != 4) {
                    dialog.logStep("Back clicked");
                }
                dialog.state = dialog.state == 3 ? 1 : dialog.state == 1 ? 6 : 0;
            } else {
                dialog.logStep("Back clicked");
                dialog.state = 0;
            }
            dialog.onError("obbelia:dialog/action");
        }
    }
}
