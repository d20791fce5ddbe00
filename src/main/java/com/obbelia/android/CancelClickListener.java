/*
 * Any click on a view with this listener, whatever its id, logs the cancel and hands the builder's
 * dialog to the builder's cancel listener.
 */
package com.obbelia.android;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;
    CancelClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        builder.logStep("Cancel clicked");
        builder.cancelListener.onCancel(builder.dialog);
    }
}
