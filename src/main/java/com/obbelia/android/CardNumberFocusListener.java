/*
 * Re-checks the card number when the field loses focus. It passes false, so a bad number shows its
 * error without pulling focus back.
 */
package com.obbelia.android;

import android.view.View;
import android.widget.EditText;

class CardNumberFocusListener implements View.OnFocusChangeListener {
    final CcbActionDialogBuilder builder;
    CardNumberFocusListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            builder.validateCardNumber((EditText) v, false);
        }
    }
}
