package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * One form element of a DialogWrapper. createView builds its view; the other methods that take a
 * View look that view up by id inside the given view, normally the dialog's whole content.
 */
public abstract class Pane {

    public abstract View createView(Context context, DialogFactory factory);

    /**
     * The form parameter this element fills.
     */
    public abstract String getParam();

    public abstract String getValue(View view);

    /**
     * Takes the current state of the view into the element, then returns toBundle().
     */
    public abstract Bundle readView(View view);

    public abstract Bundle toBundle();

    /**
     * Shows an error on the view and returns false when the value does not meet the expectation.
     */
    public abstract boolean validate(View view);

    /**
     * True when the accepted value is stored and offered again the next time.
     */
    public abstract boolean isRemember();
}
