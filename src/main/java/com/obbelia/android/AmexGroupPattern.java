/*
 * Matches text that can take the Amex digit grouping passed to the superclass.
 */
package com.obbelia.android;

class AmexGroupPattern extends GroupPattern {
    final CcbActionDialogBuilder builder;

    AmexGroupPattern(CcbActionDialogBuilder builder, int[] groups) {
        super(groups);
        this.builder = builder;
    }

    @Override
    public boolean matches(String text) {
        // Needs a third character, so "34" alone fails while "341" or "3712" match.
        return text.length() > 2 && (text.startsWith("34") ||
                text.startsWith("37"));
    }
}
