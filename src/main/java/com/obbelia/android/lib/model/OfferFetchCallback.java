package com.obbelia.android.lib.model;

public interface OfferFetchCallback {

    void onOffersLoaded(Offer[] offers);

    void onLoadFailed();
}
