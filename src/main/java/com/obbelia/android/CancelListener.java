/*
 * When the dialog this listener is attached to is cancelled, it calls cancel(true) on the given
 * ObbeliaActivity and records a "Fetching canceled" statistics event.
 */
package com.obbelia.android;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class CancelListener implements OnCancelListener {
    final ObbeliaActivity activity;

    CancelListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.cancel(true);
        Statistics.logEvent("Fetching canceled");
    }
}
