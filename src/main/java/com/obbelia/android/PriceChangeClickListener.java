/*
 * Records a new credit price choice. It logs the chosen index and its distance from the previous
 * one, stores the index, dismisses the chooser and shows dialog 2.
 */
package com.obbelia.android;

import android.content.DialogInterface;

import java.util.Map;

class PriceChangeClickListener implements DialogInterface.OnClickListener {

	final ObbeliaActivity activity;

	PriceChangeClickListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Map<String, String> params = activity.buildAnalyticsMap();
		params.put("tc", Integer.toString(which));
		// direction is computed before creditPriceIndex is overwritten. For example, moving from
		// index 1 to 3 logs "2", and moving from 3 to 1 logs "-2".
		params.put("direction", Integer.toString(which - activity.creditPriceIndex));

		Statistics.logEventWithParams("Virtual Credits Price Changed", params);

		activity.creditPriceIndex = which;
		dialog.dismiss();
		activity.showDialog(2);
	}
}
