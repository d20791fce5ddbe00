/*
 * Turns a finished payment into the activity's result and user feedback. A null payment or status
 * 0 cancels. Any other status sets RESULT_OK with the payment's details as extras, then picks a
 * message or dialog from the product type, payment mode and status, and tears the activity down.
 * The activity finishes at the end unless history is kept open or the status is 1 or 3.
 */
package com.obbelia.android;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.obbelia.android.lib.model.Message;

class PaymentResultRunnable implements Runnable {

	final Message payment;
	final ObbeliaActivity activity;

	PaymentResultRunnable(ObbeliaActivity activity, Message payment) {
		this.activity = activity;
		this.payment = payment;
	}

	@Override
	public void run() {
		String payMessage = null;
		boolean keepOpen = false;
		// A null payment counts as status 0, so the payment getters in the else branch only ever
		// see a non-null payment.
		int status = payment == null ? 0 : payment.getBillingStatus();
		if (status == 0) {
			this.activity.cancel(true);
		} else {

			Intent i = new Intent();
			i.putExtra("com.obbelia.android.result.BILLINGSTATUS", status);
			i.putExtra("com.obbelia.android.result.MESSAGEID", payment.getRowId());
			i.putExtra("com.obbelia.android.result.PRODUCT_NAME", payment.getProduct());
			i.putExtra("com.obbelia.android.result.SKU", payment.getSku());
			i.putExtra("com.obbelia.android.result.SERVICE_ID", payment.getServiceId());
			i.putExtra("com.obbelia.android.result.USER_ID", payment.getUserId());
			i.putExtra("com.obbelia.android.result.PAYMENT_CODE", payment.getRequestId());
			// Price extras need both a service and status 2. Credit extras additionally need
			// virtual credit sales.
			if (activity.service != null && status == 2) {
				i.putExtra("com.obbelia.android.result.PRICE_CURRENCY", payment.getPriceCurrency());
				i.putExtra("com.obbelia.android.result.PRICE_AMOUNT", payment.getPriceAmount());
				if (activity.service.isVirtualCreditSales()) {
					i.putExtra("com.obbelia.android.result.CREDIT_NAME", payment.getCreditName());
					i.putExtra("com.obbelia.android.result.CREDIT_AMOUNT", payment.getCreditAmount());
				}
			}
			activity.setResult(Activity.RESULT_OK, i);

			// Product type 2 takes this branch whatever the payment mode is. It shows dialog 0 and
			// formats getjar_success or getjar_fail with the credit amount first and the credit
			// name second.
			if (payment.getProductType() == 2) {
				activity.showDialog(0);
				if (status == 2) {
					payMessage = AppResources.getString(activity, "getjar_success");
					payMessage = String.format(payMessage,
							new Object[] {payment.getCreditAmount(), payment.getCreditName()});
				} else {
					payMessage = AppResources.getString(activity, "getjar_fail");
					payMessage = String.format(payMessage,
							new Object[] {payment.getCreditAmount(), payment.getCreditName()});
				}
			} else if (activity.service == null || activity.service.getPaymentMode() != 4) {
				switch (status) {
					case 1:
						// Status 1 finishes at once only when a service exists and pending text is
						// disabled; otherwise dialog 8 is shown.
						if (this.activity.service != null && !this.activity.service.isEnablePendingText()) {
							activity.finish();
						} else {
							activity.showDialog(8);
						}
						break;
					case 2:
						if (this.activity.service != null) {
							// For example, amount "1.99" and currency "EUR" give priceText "1.99
							// EUR". With virtual credit sales, the product shown becomes the
							// credit amount and name, such as "100 coins".
							String priceText = this.payment.getPriceAmount() + " " + this.payment.getPriceCurrency();
							String productName = activity.getIntent().getStringExtra("com.obbelia.android.extra.DISPLAY_STRING");
							if (activity.service.isVirtualCreditSales()) {
								productName = this.payment.getCreditAmount() + " " + this.payment.getCreditName();
							}

							// An empty or absent display string, with no credit sales, falls back
							// to payment_success, which is formatted with the price only.
							if (!TextUtils.isEmpty(productName)) {
								payMessage = AppResources.getString(activity, "payment_success_product", priceText, productName);
								payMessage = String.format(payMessage, new Object[] {priceText, productName});
							} else {
								payMessage = AppResources.getString(activity, "payment_success");
								payMessage = String.format(payMessage, new Object[] {priceText});
							}
						} else {
							//trying to purchase existing non-consumable item
							payMessage = String.format(AppResources.getString(activity, "nonconsumable_already_purchased"));
						}
						break;
					// Status 3 shows dialog 9 and, like status 1, is excluded from the final
					// finish.
					case 3:
						activity.showDialog(9);
						break;
					default:
						break;
				}
			}
			// When history is shown, a message opens dialog 15 instead of a toast, and the
			// activity stays open after tearDown.
			if (activity.service != null && activity.service.isShowHistory()) {
				keepOpen = true;
			}
			if (payMessage != null) {
				if(keepOpen)
					activity.showDialog(15);
				else
					Toast.makeText(activity, payMessage, Toast.LENGTH_LONG).show();
			}

			// tearDown runs for every non-zero status, before the final finish decision.
			activity.tearDown();
			if ((!keepOpen) && (status != 1) && (status != 3)) {
				activity.finish();
			}

		}

	}

}
