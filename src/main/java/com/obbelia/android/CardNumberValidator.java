package com.obbelia.android;

import android.view.View;

class CardNumberValidator extends FocusAdvanceWatcher {
    final CcbActionDialogBuilder dialog;
    CardNumberValidator(CcbActionDialogBuilder dialog, View root, int field) {
        super(root, field);
        this.dialog = dialog;
    }

    @Override
    public boolean isComplete(String text) {
        return CcbActionDialogBuilder.isAmexNumber(text.toString().replace(" ", ""));
    }
}
