package com.obbelia.android;

import android.view.View;
import android.widget.EditText;

import com.obbelia.android.lib.model.PaymentSession;

class ExpirationFocusListener extends FieldFocusValidator {
    final CcbActionDialogBuilder dialog2;

    ExpirationFocusListener(CcbActionDialogBuilder dialog, PaymentSession session, String paramName) {
        super(dialog, session, paramName);
        this.dialog2 = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (dialog2.validateExpiry((EditText) v, false)) {
                super.onFocusChange(v, hasFocus);
            }
        }
    }
}
