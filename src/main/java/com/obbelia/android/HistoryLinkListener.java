package com.obbelia.android;

import android.view.View;

class HistoryLinkListener implements View.OnClickListener {
    final ObbeliaActivity activity;

    HistoryLinkListener(ObbeliaActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.dismissDialog(15);
        activity.showDialog(14);
    }
}
