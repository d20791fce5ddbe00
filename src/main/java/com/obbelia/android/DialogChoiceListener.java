/*
 * Handles a pick in a list dialog by closing that dialog and, when the activity has an action
 * dialog, storing the picked UsState code under "__state__", or an empty string when entry 0 is
 * picked.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class DialogChoiceListener implements DialogInterface.OnClickListener {
    final ObbeliaActivity activity;

    DialogChoiceListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        if (activity.actionDialog != null) {
            // index 0 is the "no selection" entry, so the state list is shifted by one
            activity.actionDialog.putParam("__state__",
                    which > 0 ? UsState.getUsStates()[which - 1].code : "");
        }
    }
}
