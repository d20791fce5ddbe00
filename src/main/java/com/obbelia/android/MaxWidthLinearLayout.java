/*
 * Caps the width of a LinearLayout by rewriting the incoming width spec before the normal measure
 * pass. Callers set the cap with setMaxWidth; until then it stays Integer.MAX_VALUE, which leaves
 * every spec unchanged.
 */
package com.obbelia.android;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * LinearLayout with set maximum width.
 */
public class MaxWidthLinearLayout extends LinearLayout {
    private Context context;

    public MaxWidthLinearLayout(Context context) {
        super(context);
        this.context = context;
    }

    private int maxWidth = Integer.MAX_VALUE;

    public void setMaxWidth(final int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * Refer to {@link LinearLayout#onMeasure(int, int)}.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int specMode = MeasureSpec.getMode(widthMeasureSpec);
        final int specSize = MeasureSpec.getSize(widthMeasureSpec);

        // Example: a spec size of 800 with a cap of 600 gives 600, and the original mode is kept,
        // so an EXACTLY parent spec is measured as exactly 600.
        final int actualWidth = Math.min(specSize, maxWidth);

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(actualWidth, specMode);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
