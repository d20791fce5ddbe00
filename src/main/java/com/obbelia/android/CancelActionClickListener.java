package com.obbelia.android;

import android.view.View;

class CancelActionClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder dialog;
    CancelActionClickListener(CcbActionDialogBuilder dialog) {
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4: // confirm
            case 5: // cancel
                dialog.logStep("Cancel clicked");
                dialog.state = 0;
                dialog.onError("obbelia:dialog/action");
                break;
        }
    }
}
