/*
 * Confirm and cancel do the same thing here: log the click, reset the builder's state to 0 and
 * send the builder the action-dialog event.
 */
package com.obbelia.android;

import android.view.View;

class CancelActionClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;
    CancelActionClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4: // confirm
            case 5: // cancel
                builder.logStep("Cancel clicked");
                builder.state = 0;
                builder.onDialogEvent("obbelia:dialog/action");
                break;
        }
    }
}
