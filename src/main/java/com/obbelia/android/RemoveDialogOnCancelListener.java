/*
 * Cancel handler that removes managed dialog 16 from the activity, so the next showDialog for that
 * id builds it anew instead of reusing it.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class RemoveDialogOnCancelListener implements DialogInterface.OnCancelListener {
    final ObbeliaActivity activity;

    RemoveDialogOnCancelListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.removeDialog(16);
    }
}
