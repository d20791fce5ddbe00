/*
 * Holds one offer's text fields, credit amount and price code, plus an icon loaded later, and
 * converts to and from a Bundle under fixed string keys. The Bundle constructor reads the keys
 * toBundle writes, so strings and credit amount survive a round trip. The icon Bitmap and the
 * pending flag are never written, so a rebuilt offer starts with no icon and iconPending false.
 */
package com.obbelia.android.lib.model;

import android.graphics.Bitmap;
import android.os.Bundle;

public class Offer {

    private String guid, name, description, url, iconUrl;
    
    private int creditAmount;
    
    private String priceCode;

    private Bitmap icon;

    /**
     * Read and written only through the synchronized accessors; true means an icon fetch has been
     * started for this offer and has not yet delivered a bitmap.
     */
    private boolean iconPending = false;
    
    /**
     * A missing string key yields null and a missing "CREDIT_AMMOUNT" yields 0 from Bundle's
     * defaults, so a partial bundle still builds an offer.
     */
    public Offer(Bundle b) {
        this();
        guid = b.getString("GUID");
        name = b.getString("NAME");
        description = b.getString("DESCRIPTION");
        url = b.getString("URL");
        icon = null;
        iconUrl = b.getString("ICON_URL");
        creditAmount = b.getInt("CREDIT_AMMOUNT"); 
        priceCode = b.getString("PRICE_CODE");
    }
    public Offer() {
        super();
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPriceCode() {
        return priceCode;
    }

    public void setPriceCode(String priceCode) {
        this.priceCode = priceCode;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(int creditAmount) {
        this.creditAmount = creditAmount;
    }

    public synchronized boolean isIconPending() {
        return iconPending;
    }

    public synchronized void setIconPending(boolean iconPending) {
        this.iconPending = iconPending;
    }

    /**
     * The icon must be fetched again from iconUrl after an offer is rebuilt from this bundle.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("GUID", guid);
        b.putString("NAME", name);
        b.putString("DESCRIPTION", description);
        b.putString("URL", url);
        b.putString("ICON_URL", iconUrl);
        b.putString("PRICE_CODE", priceCode);
        b.putInt("CREDIT_AMMOUNT", creditAmount);
        return b;
    }
}
