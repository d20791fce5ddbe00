/*
 * Decides what cancelling the card dialog does: finish, restart, pass on to the user's cancel
 * listener, or step back within the dialog.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class CardDialogCancelListener implements DialogInterface.OnCancelListener {
    final CcbActionDialogBuilder builder;
    CardDialogCancelListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // A success marker in params takes priority over any state.
        if (builder.params != null && builder.params.get("__success__") != null) {
            builder.onDialogEvent("obbelia:finish");
        } else if (builder.state == 0) {
            // At state 0, these two dialogs restart unless params set noRestart.
            if ((builder.dialogName.equals("add_credit_card") ||
                    builder.dialogName.equals("verify_cvv"))
                    && (builder.params == null || builder.params.get("noRestart") == null)) {
                builder.logStep("Back clicked");
                builder.onDialogEvent("obbelia:dialog/restart");
            } else {
                // Other dialogs at state 0 do nothing unless a cancel listener is set.
                if (builder.cancelListener != null) {
                    builder.logStep("Cancel clicked");
                    builder.cancelListener.onCancel(dialogInterface);
                }
            }
        } else {
            if (builder.dialogName.equals("setup_account")) {
                // Leaving state 4 steps back without logging.
                if (builder.state != 4) {
                    builder.logStep("Back clicked");
                }
                // Back mapping: 3 goes to 1, 1 goes to 6, and any other state goes to 0, so state
                // 4 becomes 0.
                builder.state = builder.state == 3 ? 1 : builder.state == 1 ? 6 : 0;
            } else {
                builder.logStep("Back clicked");
                builder.state = 0;
            }
            builder.onDialogEvent("obbelia:dialog/action");
        }
    }
}
