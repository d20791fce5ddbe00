/*
 * Adapts an array of offers to a list whose row 0 is a text header and whose rows 1 to n show the
 * offers in order, so every list position is one more than the array index. Offer rows are built
 * in code as a RelativeLayout with icon, bold name, credit line and description, and keep their
 * child views in an OfferViewHolder tag for reuse. A missing icon shows a placeholder and starts
 * one background fetch per offer; onImageLoaded stores the bitmap on the offer and redraws the
 * list.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbelia.android.DebugLog;
import com.obbelia.android.ImageListener;
import com.obbelia.android.ImagePoller;
import com.obbelia.android.AppResources;

public class OfferListAdapter extends BaseAdapter implements ImageListener {

    /**
     * Never null: the constructor and setOffers both swap null for an empty array, so getCount is
     * at least 1.
     */
    private Offer[] offers;

    private Context context;

    private String currencySuffix;

    private CharSequence headerTitle;

    public OfferListAdapter(Context context, Offer[] offers, String creditName,
            CharSequence description) {
        super();
        if (offers != null) {
            this.offers = offers;
        } else {
            this.offers = new Offer[0];
        }
        this.context = context;
        this.currencySuffix = creditName;
        this.headerTitle = description;
    }

    /**
     * creates custom TextView as list header. reuses convertView, if it is an
     * instance of TextView, otherwise creates new one.
     */
    public View createHeaderView(View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView != null && convertView instanceof TextView) {
            tv = (TextView) convertView;
        } else {
            tv = new TextView(context);
            tv.setTextSize(18);
        }
        tv.setText(headerTitle);
        return tv;
    }

    public View bindOfferView(int position, View convertView, ViewGroup parent) {
        OfferViewHolder holder;

        // The header row is a bare TextView with no tag, and the list may hand it back here for an
        // offer row, so any view without an OfferViewHolder tag is replaced by a freshly built
        // row.
        if (convertView == null || convertView.getTag() == null
                || !(convertView.getTag() instanceof OfferViewHolder)) {
            convertView = new RelativeLayout(context);
            int padding = AppResources.dpToPx(context, 10);
            ((RelativeLayout) convertView).setPadding(0, padding, 0, 0);

            holder = new OfferViewHolder();

            holder.iconView = new ImageView(context);
            holder.iconView.setId(1234);
            // 5 dp converted to pixels and truncated by the int cast, e.g. density 1.5 gives 7.5
            // and so 7 px of padding.
            int shim = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                    context.getResources().getDisplayMetrics());
            holder.iconView.setPadding(0, shim, shim, shim);

            // The icon cell is 50 dp square, e.g. 100 px on a density 2.0 screen.
            int cellDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    context.getResources().getDisplayMetrics());

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(cellDimension,
                    cellDimension);

            holder.nameView = new TextView(context);
            holder.nameView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.nameView.setTextSize(18);
            holder.creditView = new TextView(context);
            LinearLayout firstTextLayout = new LinearLayout(context);
            // The description's BELOW rule further down refers to this id.
            firstTextLayout.setId(2345);
            firstTextLayout.setOrientation(LinearLayout.HORIZONTAL);
            firstTextLayout.setGravity(Gravity.CENTER_VERTICAL);
            firstTextLayout.addView(holder.iconView, layoutParams);

            LinearLayout secondTextLayout = new LinearLayout(context);
            secondTextLayout.setId(2345);
            secondTextLayout.setOrientation(LinearLayout.VERTICAL);
            secondTextLayout.setGravity(Gravity.CENTER_VERTICAL);
            secondTextLayout.addView(holder.nameView);
            secondTextLayout.addView(holder.creditView);

            firstTextLayout.addView(secondTextLayout);

            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            holder.descriptionView = new TextView(context);
            RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            descriptionParams.addRule(RelativeLayout.BELOW, firstTextLayout.getId());
            holder.descriptionView.setPadding(0, 0, 0, padding);

            ((RelativeLayout) convertView).addView(firstTextLayout, nameParams);
            ((RelativeLayout) convertView).addView(holder.descriptionView, descriptionParams);

            // The tag lets the else branch reuse these child views without rebuilding them.
            convertView.setTag(holder);

        } else {
            holder = (OfferViewHolder) convertView.getTag();
        }

        // A list position, so getItem maps it to offers[position - 1].
        Offer item = (Offer) getItem(position);
        if (item == null) {
            DebugLog.logInfo("item at position " + position + " is null");
        }
        if (holder == null) {
            DebugLog.logInfo("viewholder at position " + position + " is null");
        }

        holder.guid = item.getGuid();
        holder.nameView.setText(item.getName());
        // e.g. a credit amount of 50 with suffix "coins" shows "+50 coins".
        holder.creditView.setText("+" + item.getCreditAmount() + " " + currencySuffix);
        holder.descriptionView.setText(item.getDescription());

        // The bitmap is kept on the offer itself, so a recycled or rebound row shows it without
        // another fetch.
        if (item.getIcon() != null) {
            holder.iconView.setImageBitmap(item.getIcon());
        } else {
            holder.iconView.setImageDrawable(AppResources.getDrawable(context, "icon_getjar"));
            if (item.getIconUrl() != null) {
                // Setting iconPending before starting the poller keeps later rebinds of this row
                // from starting a second fetch for the same offer.
                if (!item.isIconPending()) {
                    item.setIconPending(true);
                    ImagePoller ip = new ImagePoller(context);
                    // This adapter is the listener and the list position travels with the request,
                    // so onImageLoaded can find the same offer again.
                    ip.loadImage(this, position, item.getIconUrl());
                }
            }

        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return createHeaderView(convertView, parent);
        }
        return bindOfferView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        // One extra row for the header, e.g. 3 offers give 4 rows.
        return offers.length + 1;
    }

    @Override
    public Object getItem(int position) {
        // Offer positions run from 1 to offers.length; with 3 offers, position 3 gives offers[2],
        // while 0 (the header) and 4 give null.
        if (0 < position && position <= offers.length) {
            return offers[position - 1];
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The header and out-of-range positions get -1; offer rows use their array index.
        if (0 < position && position <= offers.length) {
            return position - 1;
        }
        return -1;
    }

    @Override
    public void onImageLoaded(int position, Bitmap bmp) {
        // Storing the bitmap and clearing iconPending before notifyDataSetChanged lets the redraw
        // show the icon through bindOfferView's first branch.
        if (1 <= position && position <= offers.length) {
            Offer item = (Offer) getItem(position);
            if (item != null) {
                item.setIconPending(false);
                item.setIcon(bmp);
                notifyDataSetChanged();
            } else {
                DebugLog
                        .logInfo("GetJarOfferAdapter.onIconFetched(int, Bitmap) - offer at position "
                                + position + " doesn't exist.");
            }
        } else {
            DebugLog
                    .logInfo("GetJarOfferAdapter.onIconFetched(int, Bitmap) - array index out of bounds");
        }

    }

    @Override
    public void onImageFailed(int position) {
        // iconPending stays true, so bindOfferView keeps the placeholder and starts no new fetch
        // for that offer.
        DebugLog.logInfo("Failed to fetch icon.");
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Makes the list consult isEnabled row by row, so the header cannot be selected.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (0 < position && position <= offers.length) {
            return true;
        }
        return false;
    }

    /**
     * Same null-to-empty rule as the constructor; notifyDataSetChanged makes the list re-query the
     * count and rows.
     */
    public void setOffers(Offer[] offers) {
        if (offers != null) {
            this.offers = offers;
        } else {
            this.offers = new Offer[0];
        }
        notifyDataSetChanged();
    }
}
