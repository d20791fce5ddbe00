package com.obbelia.android;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.Offer;
import com.obbelia.android.lib.model.ServiceFetcher;

/**
 * Holds payment, offers, service fetcher and request id with the owning activity, as passed in by
 * the constructor.
 */
class ActivityState {

	Message payment;
	Offer[] offers;
	ServiceFetcher serviceFetcher;
	int requestId;
	final ObbeliaActivity activity;

	ActivityState(ObbeliaActivity activity, ServiceFetcher serviceFetcher,
			Message payment, Offer[] offers, int requestId) {
		this.activity = activity;
		this.serviceFetcher = serviceFetcher;
		this.payment = payment;
		this.offers = offers;
		this.requestId = requestId;
	}

}
