/*
 * Handles clicks in dialog 5, closing it and picking the next dialog from the clicked view's id,
 * like PrimaryButtonListener but with the mode check done first.
 */
package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;

class SecondaryButtonListener implements View.OnClickListener {
	final ObbeliaActivity activity;
	
	SecondaryButtonListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {	
		activity.dismissDialog(5);
		switch (v.getId()) {
		case 4:					
			// Mode 4 with an action dialog goes to dialog 1 before any confirmation check, unlike
			// the primary listener.
			if ((activity.actionDialog != null)
					&& (activity.service
							.getPaymentMode() == 4)) {
				activity.showDialog(1);
			} else {
				// no confirmation
				if (TextUtils.isEmpty(activity.service
						.getConfirmationText())
						&& TextUtils
								.isEmpty(activity.service
										.getConfirmationHtml())) {
					// for some modes we don't show confirmation
					// dialog
					activity.showDialog(3);
					activity.finalizePayment();
				} else {
					activity.showDialog(7);
				}
			}
			break;					
		case 5:
			activity.showDialog(4);
			break;
		default:
			break;
		}	
	}
}
