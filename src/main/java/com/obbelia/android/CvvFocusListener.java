/*
 * Re-checks the cvv when the field loses focus, passing false so an error is shown without moving
 * focus back.
 */
package com.obbelia.android;

import android.view.View;
import android.widget.EditText;

class CvvFocusListener implements View.OnFocusChangeListener {
    final CcbActionDialogBuilder builder;
    CvvFocusListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            builder.validateCvv((EditText) v, false);
        }
    }
}
