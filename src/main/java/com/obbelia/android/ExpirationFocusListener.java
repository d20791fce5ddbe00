/*
 * When the field loses focus it validates the expiry first and runs the inherited pattern check
 * only if that passes, so an invalid date shows only the expiry error.
 */
package com.obbelia.android;

import android.view.View;
import android.widget.EditText;

import com.obbelia.android.lib.model.Action;

class ExpirationFocusListener extends FieldFocusValidator {
    ExpirationFocusListener(CcbActionDialogBuilder builder, Action action, String paramName) {
        super(builder, action, paramName);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (builder.validateExpiry((EditText) v, false)) {
                super.onFocusChange(v, hasFocus);
            }
        }
    }
}
