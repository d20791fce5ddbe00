package com.obbelia.android;

import android.view.View;

class SetupClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder dialog;
    SetupClickListener(CcbActionDialogBuilder dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4: { // confirm
                dialog.logStep("Confirm clicked");
                dialog.state = dialog.dialogName.equals("setup_account") ? 6 : 2;
                dialog.onError("obbelia:dialog/action");
                break;
            }
            case 5: { // cancel
                if (dialog.dialog != null) {
                    dialog.dialog.cancel();
                }
                break;
            }
            case 6: { // create account
                dialog.state = 4;
                dialog.onError("obbelia:dialog/action");
                break;
            }
        }
    }
}
