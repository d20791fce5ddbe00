package com.obbelia.android;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder dialog;
    FinishClickListener(CcbActionDialogBuilder dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4: { // confirm
                dialog.logStep("Confirm clicked");
                dialog.onError("obbelia:finish");
                break;
            }
        }
    }
}
