package com.obbelia.android;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.Offer;
import com.obbelia.android.lib.model.ResponseListener;

/**
 * Holds payment, offers, listener and selected index with the owning activity, as passed in by the
 * constructor.
 */
class ActivityState {

	Message payment;
	Offer[] offers;
	ResponseListener details;
	int selectedIndex;
	final ObbeliaActivity activity;

	ActivityState(ObbeliaActivity activity, ResponseListener details,
			Message payment, Offer[] datas, int selectedIndex) {
		this.activity = activity;
		this.details = details;
		this.payment = payment;
		this.offers = datas;
		this.selectedIndex = selectedIndex;
	}

}
