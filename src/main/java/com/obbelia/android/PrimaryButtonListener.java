/*
 * Handles clicks in dialog 4, closing it first and then choosing the next dialog from the clicked
 * view's id.
 */
package com.obbelia.android;

import android.text.TextUtils;
import android.view.View;

class PrimaryButtonListener implements View.OnClickListener {
	final ObbeliaActivity activity;
	
	PrimaryButtonListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.dismissDialog(4);
		switch (v.getId()) {
		case 4:							
			// for some modes we don't show confirmation dialog							
			if (TextUtils.isEmpty(activity.service.getConfirmationText())
					&& TextUtils.isEmpty(activity
							.service.getConfirmationHtml())) {
				// With no confirmation text or html, payment mode 4 with an action dialog opens
				// dialog 1; otherwise dialog 3 is shown and the payment is finalized at once.
				if ((activity.actionDialog == null)
						|| (activity.service
								.getPaymentMode() != 4)) {
					activity.showDialog(3);
					activity.finalizePayment();
				} else {
					activity.showDialog(1);
				} 							
			} else {						
				activity.showDialog(7);
			}
			break;
		case 6:
			activity.showDialog(5);
			break;
		default:
			break;
		}					
	}
	
}
