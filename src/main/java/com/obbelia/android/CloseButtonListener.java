/*
 * Click handler that dismisses the activity's dialog 15 first and then finishes the activity,
 * closing the screen.
 */
package com.obbelia.android;

import android.view.View;

class CloseButtonListener implements View.OnClickListener {
    final ObbeliaActivity activity;

    CloseButtonListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.dismissDialog(15);
        activity.finish();
    }
}
