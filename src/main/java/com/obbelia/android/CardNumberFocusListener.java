package com.obbelia.android;

import android.view.View;
import android.widget.EditText;

class CardNumberFocusListener implements View.OnFocusChangeListener {
    final CcbActionDialogBuilder dialog;
    CardNumberFocusListener(CcbActionDialogBuilder dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            dialog.validateCardNumber((EditText) v, false);
        }
    }
}
