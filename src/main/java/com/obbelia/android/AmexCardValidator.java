package com.obbelia.android;

class AmexCardValidator extends GroupPattern {
    final CcbActionDialogBuilder dialog;

    AmexCardValidator(CcbActionDialogBuilder dialog, int[] groups) {
        super(groups);
        this.dialog = dialog;
    }

    @Override
    public boolean matches(String text) {
        return text.length() > 2 && (text.startsWith("34") ||
                text.startsWith("37"));
    }
}
