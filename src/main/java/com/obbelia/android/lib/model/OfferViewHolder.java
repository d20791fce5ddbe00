/*
 * One offer row's child views, stored as its tag so recycled rows skip rebuilding.
 */
package com.obbelia.android.lib.model;

import android.widget.ImageView;
import android.widget.TextView;

public class OfferViewHolder {
    public TextView creditView;

    public TextView nameView;

    public TextView descriptionView;

    public ImageView iconView;

    public String guid;
}
