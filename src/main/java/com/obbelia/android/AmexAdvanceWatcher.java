/*
 * Treats input as complete once the text, with spaces removed, passes the builder's isAmexNumber
 * check.
 */
package com.obbelia.android;

import android.view.View;

class AmexAdvanceWatcher extends FocusAdvanceWatcher {
    final CcbActionDialogBuilder builder;
    AmexAdvanceWatcher(CcbActionDialogBuilder builder, View view, int maxLength) {
        super(view, maxLength);
        this.builder = builder;
    }

    @Override
    public boolean isComplete(String text) {
        // Spaces are stripped first, so grouped input like "3412 345678" is checked as plain
        // digits.
        return CcbActionDialogBuilder.isAmexNumber(text.replace(" ", ""));
    }
}
