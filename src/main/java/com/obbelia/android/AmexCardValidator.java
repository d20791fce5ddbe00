package com.obbelia.android;

class AmexCardValidator extends GroupPattern {
    final CcbActionDialogBuilder builder;

    AmexCardValidator(CcbActionDialogBuilder builder, int[] groups) {
        super(groups);
        this.builder = builder;
    }

    @Override
    public boolean matches(String text) {
        return text.length() > 2 && (text.startsWith("34") ||
                text.startsWith("37"));
    }
}
