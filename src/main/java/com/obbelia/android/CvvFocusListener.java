package com.obbelia.android;

import android.view.View;
import android.widget.EditText;

class CvvFocusListener implements View.OnFocusChangeListener {
    final CcbActionDialogBuilder dialog;
    CvvFocusListener(CcbActionDialogBuilder dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            dialog.validateCvv((EditText) v, false);
        }
    }
}
