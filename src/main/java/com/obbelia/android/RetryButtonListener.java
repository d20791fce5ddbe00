package com.obbelia.android;

import android.view.View;

class RetryButtonListener implements View.OnClickListener {
    final ObbeliaActivity activity;

    RetryButtonListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.dismissDialog(15);
        activity.showDialog(14);
    }
}
