package com.obbelia.android.lib.model;

import android.text.TextUtils;

import com.obbelia.android.HexEncoder;
import com.obbelia.android.DebugLog;

public class MessageBuilder {
	private Message message;
	private PaymentService source;

	public MessageBuilder(PaymentService source) {
		this.source = source;
		message = new Message();
		message.createdAt = System.currentTimeMillis();
		message.serviceId = source.getServiceId();
		message.serviceName = source.getServiceName();
		message.appId = source.getAppId();
		
		if( source.getPaymentMode() != 0 ) {
			message.keyword = "unknown";
			message.shortcode = "unknown";
		}
	}

	public MessageBuilder(String serviceId, String appId, long messageTime) {
		message = new Message();
		message.createdAt =  messageTime;
		message.serviceId = serviceId;
		message.appId = appId;
		message.keyword = "unknown";
		message.shortcode = "unknown";
	}
	
	public MessageBuilder withCreditAndPrice(String priceAmount, String priceCurrency,
			String creditAmount, String creditName, String sku) {
		message.sku = sku;
		message.priceAmount = priceAmount;
		message.priceCurrency = priceCurrency;
		message.creditAmount = creditAmount;
		message.creditName = creditName;
		return this;
	}
	
	public MessageBuilder withPriceOverride(String priceAmount, String priceCurrency) {
		if( priceAmount != null ) {
			message.priceAmount = priceAmount;
		}
		if( priceCurrency != null ) {
			message.priceCurrency = priceCurrency;
		}
		return this;
	}

	public MessageBuilder withPrice(PaymentDetails price) {
		
		if( source.getPaymentMode() != 0 ) {
			message.keyword = "unknown";
			message.shortcode = "unknown";
		} else {
			message.keyword = price.getKeyword();
			message.shortcode = price.getShortcode();
		}

		DebugLog.logDebug("SKU from price: " + price.getSku());
		message.sku = price.getSku();
		message.priceCode = price.getPriceCode();

		message.priceAmount = price.getPriceAmount();
		message.priceCurrency = price.getPriceCurrency();
		message.creditAmount = price.getCreditAmount();
		if (price.isCreditsEnabled()) {
			message.multiplier = price.getMultiplier();
		}
		message.creditName = price.getCreditLabel();

		message.confirmPattern = price.getConfirmPattern();
		message.failedPattern = price.getFailedPattern();

		// opt-in
		if (!TextUtils.isEmpty(price.getOptinKeyword())
				&& !TextUtils.isEmpty(price.getOptinMtPattern())
				&& !TextUtils.isEmpty(price.getOptinShortcode())) {
			message.optinKeyword = price.getOptinKeyword();
			message.optinShortcode = price.getOptinShortcode();
			message.optinMtPattern = price.getOptinMtPattern();
			message.optinMoPattern = price.getOptinMoPattern();
			if( price.isOptinOptional() ) {
				message.optinStatus = 3;
			} else {
				message.optinStatus = 1; 
			}
		}
		return this;
	}

	public MessageBuilder withUserCode(int code) {
		withPrice(source.getPrice(code));
		return this;
	}
	
	public MessageBuilder withProduct(String product, int type) {
		message.product = HexEncoder.encode(product);
		message.productType = type;
		return this;
	}

	public MessageBuilder withUserId(String userId) {
		message.userId = userId;
		return this;
	}

	public Message build() {
		return message;
	}
}
