/*
 * Handles a tap on an offer list entry. It logs two statistics events, closes dialog 12, shows
 * dialog 0, starts the offer through the service with the activity's product name, and opens the
 * offer URL in an external viewer.
 */
package com.obbelia.android;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.obbelia.android.lib.model.Offer;
import com.obbelia.android.lib.model.OfferListAdapter;

class OfferItemClickListener implements AdapterView.OnItemClickListener {

	final ObbeliaActivity activity;

	OfferItemClickListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The cast assumes the list is backed by an OfferListAdapter. A null item at the tapped
		// position makes the tap do nothing.
		Offer offer = (Offer) ((OfferListAdapter) parent.getAdapter()).getItem(position);
		if (offer != null) {
			Statistics.logEvent("Offer selected");

			Statistics.logEvent("Offers download started");

			Uri uri = Uri.parse(offer.getUrl());
			activity.dismissDialog(12);
			activity.showDialog(0);
			activity.obbeliaService.startOffer(offer, activity.productName);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(i);
		}

	}

}
