/*
 * Cancel handler that finishes the owning activity whenever the dialog it is attached to is
 * cancelled, ending the whole screen with it.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    final ObbeliaActivity activity;

    FinishOnCancelListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.finish();
    }
}
