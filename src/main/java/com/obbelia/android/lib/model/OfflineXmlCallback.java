package com.obbelia.android.lib.model;

public interface OfflineXmlCallback {

    void onOffersLoaded(Offer offer[]);

    void onLoadFailed();
}
