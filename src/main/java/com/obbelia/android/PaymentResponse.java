/*
 * Gives the app a read-only view of a payment's outcome, filled either from a Message or from the
 * result extras of an Intent. The Message constructor copies every field, including the creation
 * date. The Intent constructor reads the result keys that PaymentResultRunnable writes and leaves
 * the date null. The protected no-argument constructor and setters let same-package code or
 * subclasses build a response by hand.
 */
package com.obbelia.android;

import android.content.Intent;

import com.obbelia.android.lib.model.Message;

import java.util.Date;

public class PaymentResponse {
	private long messageId;
	private int billingStatus;
	private String productName;
	private String paymentCode;
	private String userId;
	private String serviceId;
	private String creditName;
	private String creditAmount;
	private String priceCurrency;
	private String priceAmount;
	private String sku;
	private Date date;

	protected PaymentResponse() {
	}

	public PaymentResponse(Message msg) {
		this.messageId = msg.getRowId();
		this.billingStatus = msg.getBillingStatus();
		this.productName = msg.getProduct();
		this.sku = msg.getSku();
		// paymentCode takes the message's request id, matching the PAYMENT_CODE extra that
		// PaymentResultRunnable fills from getRequestId.
		this.paymentCode = msg.getRequestId();
		this.userId = msg.getUserId();
		this.serviceId = msg.getServiceId();
		this.creditAmount = msg.getCreditAmount();
		this.creditName = msg.getCreditName();
		this.priceCurrency = msg.getPriceCurrency();
		this.priceAmount = msg.getPriceAmount();
		// The Date(long) constructor reads getCreatedAt as milliseconds since the epoch.
		this.date = new Date(msg.getCreatedAt());
	}

	public PaymentResponse(Intent intent) {
		// Absent extras fall back to -1 for the message id and 0 for the billing status; absent
		// string extras come back null.
		this.messageId = intent.getLongExtra("com.obbelia.android.result.MESSAGEID", -1);
		this.billingStatus = intent.getIntExtra("com.obbelia.android.result.BILLINGSTATUS", 0);
		this.productName = intent.getStringExtra("com.obbelia.android.result.PRODUCT_NAME");
		this.sku = intent.getStringExtra("com.obbelia.android.result.SKU");
		this.paymentCode = intent.getStringExtra("com.obbelia.android.result.PAYMENT_CODE");
		this.userId = intent.getStringExtra("com.obbelia.android.result.USER_ID");
		this.serviceId = intent.getStringExtra("com.obbelia.android.result.SERVICE_ID");
		this.creditAmount = intent.getStringExtra("com.obbelia.android.result.CREDIT_AMOUNT");
		this.creditName = intent.getStringExtra("com.obbelia.android.result.CREDIT_NAME");
		this.priceCurrency = intent.getStringExtra("com.obbelia.android.result.PRICE_CURRENCY");
		// Price extras are written only for status 2 with a service, and credit extras also need
		// virtual credit sales. For other statuses these fields are null. No date extra is read,
		// so getDate is null for responses built this way.
		this.priceAmount = intent.getStringExtra("com.obbelia.android.result.PRICE_AMOUNT");
	}

	public Date getDate() {
		return date;
	}

	public long getMessageId() {
		return messageId;
	}

	public int getBillingStatus() {
		return billingStatus;
	}

	public String getProductName() {
		return productName;
	}

	public String getPaymentCode() {
		return paymentCode;
	}

	public String getUserId() {
		return userId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getCreditName() {
		return creditName;
	}

	public String getCreditAmount() {
		return creditAmount;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public String getPriceAmount() {
		return priceAmount;
	}

	/**
	 * The setters are protected, so code outside the package sees only getters unless it
	 * subclasses.
	 */
	protected void setBillingStatus(int billingStatus) {
		this.billingStatus = billingStatus;
	}

	protected void setProductName(String productName) {
		this.productName = productName;
	}

	protected void setPaymentCode(String paymentCode) {
		this.paymentCode = paymentCode;
	}

	protected void setUserId(String userId) {
		this.userId = userId;
	}

	protected void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	protected void setCreditName(String creditName) {
		this.creditName = creditName;
	}

	protected void setCreditAmount(String creditAmount) {
		this.creditAmount = creditAmount;
	}

	protected void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}

	protected void setPriceAmount(String priceAmount) {
		this.priceAmount = priceAmount;
	}

	protected void setSku(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

}
