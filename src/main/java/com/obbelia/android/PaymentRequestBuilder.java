/*
 * Fills one PaymentRequest through chained setters and hands it out from build after validation.
 * build returns that same object every time, so setters called after build still change a request
 * already handed out. Fields without a setter call keep PaymentRequest's defaults.
 */
package com.obbelia.android;

import android.text.TextUtils;

public class PaymentRequestBuilder {

	private PaymentRequest request;

	public PaymentRequestBuilder() {
		request = new PaymentRequest();
	}


	public PaymentRequestBuilder setConsumable(boolean consumable) {
		request.consumable = consumable;
		return this;
	}

	public PaymentRequestBuilder setDisplayString(String displayString) {
		request.displayString = displayString;
		return this;
	}

	public PaymentRequestBuilder setPriceAmount(String priceAmount) {
		request.priceAmount = priceAmount;
		return this;
	}

	public PaymentRequestBuilder setPriceCurrency(String priceCurrency) {
		request.priceCurrency = priceCurrency;
		return this;
	}


	public PaymentRequestBuilder setProductName(String productName) {
		// The name is stored hex-encoded by HexEncoder, so toIntent passes the encoded form, not
		// the text the caller gave.
		request.productName = HexEncoder.encode(productName);
		return this;
	}

	public PaymentRequestBuilder setService(String serviceId, String appSecret) {
		request.serviceId = serviceId;
		request.appSecret = appSecret;
		return this;
	}

	public PaymentRequestBuilder setCreditsMultiplier(double creditsMultiplier) {
		request.creditsMultiplier = creditsMultiplier;
		return this;
	}

	public PaymentRequestBuilder setIcon(int logoResourceId) {
		request.logoResourceId = logoResourceId;
		return this;
	}


	public PaymentRequest build() {
		// A non-consumable request needs a product name, and this check runs on the encoded value.
		if ((!request.consumable) && TextUtils.isEmpty(request.productName)) {
			throw new IllegalStateException("Product name is empty or invalid. Please specify a valid product name for non-consumable item by calling setProductName().");
		}
		//if no service properties loaded then use serviceId and appSecret fields
		if (ServiceProperties.loadServiceProperties() == null) {
			// Both the service id and the secret must be non-empty only in this branch. With
			// bundled properties present, the manual pair is optional.
			if ((TextUtils.isEmpty(request.serviceId)) || (TextUtils.isEmpty(request.appSecret))) {
				throw new IllegalStateException("No valid serviceId/appSecret found in bundled resources. You probably want to specify service manually by calling setService(String, String)");
			}
		}

		return request;
	}

}
