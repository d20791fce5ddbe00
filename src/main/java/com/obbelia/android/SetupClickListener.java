/*
 * Setup dialog buttons. Confirm sets the builder's state to 6 when dialogName is setup_account and
 * to 2 otherwise; create account sets it to 4. Both then send the action-dialog event, and cancel
 * closes the dialog.
 */
package com.obbelia.android;

import android.view.View;

class SetupClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;
    SetupClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 4: { // confirm
                builder.logStep("Confirm clicked");
                // dialogName must be non-null here, since equals is called on it.
                builder.state = builder.dialogName.equals("setup_account") ? 6 : 2;
                builder.onDialogEvent("obbelia:dialog/action");
                break;
            }
            case 5: { // cancel
                if (builder.dialog != null) {
                    builder.dialog.cancel();
                }
                break;
            }
            case 6: { // create account
                builder.state = 4;
                builder.onDialogEvent("obbelia:dialog/action");
                break;
            }
        }
    }
}
