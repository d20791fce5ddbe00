/*
 * Fields hold the caller's choices. The defaults are -1 for the logo id, 1.0 for the credit
 * multiplier, and true for consumable. toIntent copies each field into a string-keyed extra on an
 * intent aimed at ObbeliaActivity. The service id and app secret travel only as a pair, and only
 * when both are non-empty.
 */
package com.obbelia.android;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Payment parameters that toIntent passes to ObbeliaActivity as intent extras. The constructor is
 * package-private, so outside this package instances come only from PaymentRequestBuilder.
 */
public class PaymentRequest {

	String serviceId;
	String appSecret;

	String displayString;
	/**
	 * -1 stays here when setIcon is never called.
	 */
	int logoResourceId = -1;
	String resourcePath;

	String priceAmount;
	String priceCurrency;

	String productName;
	double creditsMultiplier = 1.0; //default multiplier
	boolean consumable = true; // default behaviour to consumable
	String productId;

	PaymentRequest() {
	}

	boolean isConsumable() {
		return consumable;
	}

	protected String getProductName() {
		return productName;
	}

	public Intent toIntent(Context context) {
		Intent intent = new Intent(context, ObbeliaActivity.class);
		intent.putExtra("com.obbelia.android.extra.DISPLAY_STRING", displayString);
		intent.putExtra("com.obbelia.android.extra.PRODUCT_NAME", productName);
		intent.putExtra("com.obbelia.android.extra.PRODUCT_ID", productId);
		// Consumability is sent as an int: 0 for consumable, 1 for non-consumable.
		intent.putExtra("com.obbelia.android.extra.PRODUCT_TYPE", consumable ? 0 : 1);
		intent.putExtra("com.obbelia.android.extra.CREDITS_MULT", creditsMultiplier);
		intent.putExtra("com.obbelia.android.extra.LOGO_RESOURCE_ID", logoResourceId);
		intent.putExtra("com.obbelia.android.extra.RESOURCE_PATH", resourcePath);
		intent.putExtra("com.obbelia.android.extra.PRICE_AMOUNT", priceAmount);
		intent.putExtra("com.obbelia.android.extra.PRICE_CURRENCY", priceCurrency);
		// If either value is empty, neither is added, so the receiver sees both or none. For
		// example, serviceId "abc" with a null secret sends no service extras.
		if ((!TextUtils.isEmpty(serviceId)) && (!TextUtils.isEmpty(appSecret))) {
			intent.putExtra("com.obbelia.android.extra.SERVICE_ID", serviceId);
			intent.putExtra("com.obbelia.android.extra.APP_SECRET", appSecret);
		}

		return intent;
	}

}
