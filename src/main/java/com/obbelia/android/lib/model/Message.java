package com.obbelia.android.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.obbelia.android.DeviceInfo;
import com.obbelia.android.Obbelia;
import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.HexEncoder;
import com.obbelia.android.DebugLog;
import com.obbelia.android.Md5Hash;
import com.obbelia.android.PaymentResponse;
import com.obbelia.android.SmsSender;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * An instance of the class represents one DB record from the messages table.
 */
public class Message {

	// modulus used for payment code generation
	public static final BigInteger MODULUS = new BigInteger("100000");

	// Fields related to base payment info
	private long rowId = -1;
	String shortcode = null;
	String keyword = null;
	String product = null;
	String sku = null;
	int productType = 0;
	// Fields related to service
	String serviceId = null;
	String serviceName = null;

	// Fields related to pricing
	String priceCode = null;

	// Fields related to app info
	String userId = null;
	String appId = null;

	// Billing status fields
	private int billingStatus = 0; // 1 - means NOT
									// CONFIRMED, 2 -
									// CONFIRMED
	private long updatedAt = 0;

	// Opt-in fields
	long createdAt = 0;
	// multiplier used for credits
	double multiplier = 1.0;
	String optinShortcode = null;
	String optinKeyword = null;
	/**
	 * Current opt-in status. 1 or 3 means the keyword still has to be sent,
	 * 2 means it has been sent.
	 */
	int optinStatus = 0;
	/**
	 * Regular expression pattern used for matching opt-in reply ("MT")
	 * messages.
	 */
	String optinMtPattern = null;
	/**
	 * Regular expression pattern used for matching opt-in reply ("MO") messages
	 * and extracting the keyword to send to the shortcode.
	 */
	String optinMoPattern = null;

	// credits fields
	String creditName;
	String creditAmount;
	// price data
	String priceCurrency;
	String priceAmount;

	// patterns which are used when the message should be confirmed or not
	String confirmPattern;
	String failedPattern;

	private String requestId;

	private Object broadcastLock = new Object();
	private int lastBroadcastStatus = -1;

	public boolean isValid() {
		boolean valid = true;
		if (TextUtils.isEmpty(serviceId)) {
			ObbeliaLog.error("serviceId missing from Message");
			valid = false;
		} else if (TextUtils.isEmpty(appId)) {
			ObbeliaLog.error("appId missing from Message");
			valid = false;
		} else if (TextUtils.isEmpty(userId)) {
			ObbeliaLog.error("userId missing from Message");
			valid = false;
		}
		return valid;
	}

	public long getRowId() {
		return rowId;
	}

	public String getShortcode() {
		return shortcode;
	}

	public String getProduct() {
		return product;
	}

	public int getProductType() {
		return productType;
	}

	public int getBillingStatus() {
		return billingStatus;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getPriceCode() {
		return priceCode;
	}

	public String getUserId() {
		return userId;
	}

	public String getAppId() {
		return appId;
	}

	public int getOptinStatus() {
		return optinStatus;
	}

	public String getOptinMtPattern() {
		return optinMtPattern;
	}

	public String getRequestId() {
		return requestId;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public String getCreditName() {
		return creditName;
	}

	public String getCreditAmount() {
		return creditAmount;
	}

	protected void setOptinStatus(int optinStatus) {
		this.optinStatus = optinStatus;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public String getPriceAmount() {
		return priceAmount;
	}

	protected void setCreditName(String creditName) {
		this.creditName = creditName;
	}

	protected void setCreditAmount(String creditAmount) {
		this.creditAmount = creditAmount;
	}

	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}

	public void setPriceAmount(String priceAmount) {
		this.priceAmount = priceAmount;
	}

	public void setBillingStatus(int status) {
		this.billingStatus = status;
	}

	public String getSummary() {

		return buildSummary(null);
	}

	public String buildSummary(String buildCode) {
		StringBuilder text = new StringBuilder();
		text.append(keyword);
		text.append(" ");
		text.append(serviceId);
		text.append(" ");
		text.append(userId);

		DebugLog.logDebug("SKU before sending: " + sku);
		text.append(" ").append(TextUtils.isEmpty(sku) ? "null" : sku);

		text.append(" ").append(TextUtils.isEmpty(product) ? "null" : product);

		text.append(" ");
		text.append(this.getRequestId()); // payment code

		text.append(" ");
		text.append(this.getPriceCode());

		if (multiplier != 1.0) {
			text.append(" m");
			text.append(Math.round(multiplier * 100));
		} else {
			if (buildCode != null) {
				text.append(" ");
			}
		}

		if (buildCode != null) {
			text.append("C");
			text.append(buildCode);
		}

		return text.toString();

	}

	/**
	 * Finds priced payments that are confirmed or not yet confirmed, newest
	 * first.
	 */
	public static List findPaidMessages(SQLiteDatabase db) {
		String selection = "price_amount IS NOT NULL AND (billing_status = ? OR billing_status = ?)";
		String selectionArgs[] = { String.valueOf(2),
				String.valueOf(1) };
		String orderBy = "created_at DESC";

		return queryMessages(db, selection, selectionArgs, orderBy);
	}

	public static List findNotConfirmed(SQLiteDatabase db) {
		String selection = "billing_status = ?";
		String selectionArgs[] = { String.valueOf(1) };
		String orderBy = null;

		return queryMessages(db, selection, selectionArgs, orderBy);
	}

	public static Message findById(SQLiteDatabase db, long id) {
		String selection = "id = ?";
		String selectionArgs[] = { String.valueOf(id) };
		String orderBy = null;

		List messages = queryMessages(db, selection, selectionArgs,
				orderBy);
		if (messages.size() > 0) {
			return (Message) messages.get(0);

		}
		return null;
	}

	public static Message findByProduct(SQLiteDatabase db, String serviceId,
			String productId) {
		String hexProduct = HexEncoder.encode(productId);

		String selection = "product = ? AND product_type = ? AND service_id = ?";
		String selectionArgs[] = { hexProduct,
				String.valueOf(1), serviceId };
		String orderBy = "created_at DESC LIMIT 1";

		List messages = queryMessages(db, selection, selectionArgs,
				orderBy);
		if (messages.size() > 0) {
			return (Message) messages.get(0);

		}
		return null;
	}

	private static List queryMessages(
			SQLiteDatabase db, String selection, String[] selectionArgs,
			String orderBy) {
		if (!db.isOpen()) {
			return Collections.EMPTY_LIST;
		}
		ArrayList results = new ArrayList();
		String columns[] = { "id", // 0
				"service_id", // 1
				"app_id", // 2
				"user_id", // 3
				"shortcode", // 4
				"keyword", // 5
				"pricecode", // 6
				"product", // 7
				"service_name", // 8
				"billing_status", // 9
				"optin_status", // 10
				"optin_keyword", // 11
				"optin_mtpattern", // 12
				"optin_mopattern", // 13
				"optin_shortcode", // 14
				"created_at", // 15
				"updated_at", // 16
				"product_type", // 17
				"credit_name", // 18
				"credit_amount", // 19
				"price_currency", // 20
				"price_amount", // 21
				"confirm_pattern", // 22
				"failed_pattern", // 23
				"sku", // 24
				"request_id" }; // 25

		try {
			Cursor query = db.query("messages", columns, selection,
					selectionArgs, null, null, orderBy);
			if (query != null) {
				while (query.moveToNext()) {
					Message message = new Message();
					message.rowId = query.getLong(0);
					message.serviceId = query.getString(1);
					message.appId = query.getString(2);
					message.userId = query.getString(3);
					message.shortcode = query.getString(4);
					message.keyword = query.getString(5);
					message.priceCode = query.getString(6);
					message.product = query.getString(7);
					message.serviceName = query.getString(8);
					message.setBillingStatus(query.getInt(9));
					message.setOptinStatus(query.getInt(10));
					message.optinKeyword = query.getString(11);
					message.optinMtPattern = query.getString(12);
					message.optinMoPattern = query.getString(13);
					message.optinShortcode = query.getString(14);
					message.createdAt = query.getLong(15);
					message.updatedAt = query.getLong(16);
					message.productType = query.getInt(17);
					message.setCreditName(query.getString(18));
					message.setCreditAmount(query.getString(19));
					message.setPriceCurrency(query.getString(20));
					message.setPriceAmount(query.getString(21));

					message.confirmPattern = query.getString(22);
					message.failedPattern = query.getString(23);

					message.sku = query.getString(24);

					message.setRequestId(query.getString(25));

					if (TextUtils.isEmpty(message.getRequestId())) {
						message.setRequestId(message.getCreatedAt() + "a"
								+ message.getRowId());
					}

					results.add(message);
				}
				query.close();
			}
		} catch (Exception ex) {
			// ignore
		}
		return results;
	}

	public boolean isSaved() {

		return rowId != -1;
	}

	public boolean save(SQLiteDatabase db) {
		boolean saved = false;
		if (db.isOpen()) {
			if (!isSaved()) {
				ContentValues values = new ContentValues();

				values.put("service_id", serviceId);
				values.put("app_id", appId);
				values.put("user_id", userId);
				values.put("shortcode", shortcode);
				values.put("keyword", keyword);
				values.put("pricecode", priceCode);
				values.put("product", product);
				values.put("service_name", serviceName);
				values.put("billing_status",
						Integer.valueOf(billingStatus));
				values.put("optin_status",
						Integer.valueOf(optinStatus));
				values.put("optin_keyword", optinKeyword);
				values.put("optin_shortcode", optinShortcode);
				values.put("optin_mtpattern", optinMtPattern);
				values.put("optin_mopattern", optinMoPattern);
				values.put("created_at", Long.valueOf(createdAt));
				updatedAt = System.currentTimeMillis();
				values.put("updated_at", Long.valueOf(updatedAt));

				values.put("product_type",
						Integer.valueOf(productType));
				values.put("credit_name", creditName);
				values.put("credit_amount", creditAmount);
				values.put("price_currency", priceCurrency);

				values.put("price_amount", priceAmount);

				values.put("confirm_pattern", confirmPattern);
				values.put("failed_pattern", failedPattern);

				values.put("sku", sku);

				values.put("request_id", requestId);

				rowId = db.insert("messages", null, values);

				if (TextUtils.isEmpty(requestId)) {
					requestId = createdAt + "a" + rowId;
				}

				saved = isSaved();
			} else {

				saved = update(db);
			}

		}
		return saved;
	}

	public boolean update(SQLiteDatabase db) {
		if (!db.isOpen()) {
			return false;
		}

		ContentValues values = new ContentValues();
		updatedAt = System.currentTimeMillis();
		values.put("updated_at", Long.valueOf(updatedAt));
		values.put("service_id", serviceId);
		values.put("app_id", appId);
		values.put("user_id", userId);
		values.put("shortcode", shortcode);
		values.put("keyword", keyword);
		values.put("pricecode", priceCode);
		values.put("product", product);
		values.put("service_name", serviceName);
		values.put("billing_status", Integer.valueOf(billingStatus));
		values.put("optin_status", Integer.valueOf(optinStatus));
		values.put("optin_keyword", optinKeyword);
		values.put("optin_shortcode", optinShortcode);
		values.put("optin_mtpattern", optinMtPattern);
		values.put("optin_mopattern", optinMoPattern);
		values.put("created_at", Long.valueOf(createdAt));

		updatedAt = System.currentTimeMillis();

		values.put("updated_at", Long.valueOf(updatedAt));

		values.put("product_type", Integer.valueOf(productType));
		values.put("credit_name", creditName);
		values.put("credit_amount", creditAmount);
		values.put("price_currency", priceCurrency);
		values.put("price_amount", priceAmount);

		values.put("confirm_pattern", confirmPattern);
		values.put("failed_pattern", failedPattern);

		values.put("sku", sku);

		values.put("request_id", requestId);

		int rows = db.update("messages", values, "id"
				+ " = ?", new String[] { String.valueOf(rowId) });
		return rows > 0;
	}

	/**
	 * Sends keyword/opt-in message back to shortcode by sending SMS.
	 * 
	 */
	public void sendKeyword(String smsBody) {
		if (optinStatus == 1
				|| optinStatus == 3) {
			String keyword = optinKeyword;
			// match opt-in pattern and extract keyword
			if (!TextUtils.isEmpty(optinMoPattern)) {
				try {
					Matcher matcher = Pattern.compile(optinMoPattern).matcher(
							smsBody);
					if (matcher.find()) {
						keyword = matcher.group();
						DebugLog.logDebug("Mo pattern matched! Keyword: " + keyword);
					}
				} catch (PatternSyntaxException ex) {
					DebugLog.logInfo("Can't compile pattern " + optinMoPattern);
				} catch (Exception e) {
					DebugLog.logError("Unexpected exception while matching pattern.", e);
				}
			}

			DebugLog.logDebug("Sending " + keyword + " to " + optinShortcode);
			SmsSender.sendSms(optinShortcode, keyword, null, null);
			optinStatus = 2;
		}
	}

	/**
	 * Applies a server status text to the billing status.
	 * 
	 * @return true if the status was applied, false if the billing status is
	 *         already final or the text is unknown
	 */
	public boolean applyStatusText(String statusText) {
		if (billingStatus == 2
				|| billingStatus == 3) {
			return false;
		} else if (statusText.equalsIgnoreCase("CONFIRMED")) {
			billingStatus = 2;
		} else if (statusText.equalsIgnoreCase("BILLFAIL")) {
			billingStatus = 3;
		} else if (statusText.equalsIgnoreCase("NOTCONFIRMED")) {
			billingStatus = 1;
		} else {
			return false;
		}

		return true;
	}

	public void broadcastCurrentStatus(Context context) {
		if (!Obbelia.isPaymentBroadcastEnabled(context)) {
			DebugLog.logError("Broadcasts is disabled.");
			return;
		}
		synchronized (broadcastLock) {
			if (lastBroadcastStatus == billingStatus) {
				return;
			}

			SharedPreferences sp = context.getSharedPreferences(
					"com.obbelia.android.PREFS", Context.MODE_PRIVATE);
			String permission = sp.getString(
					"broadcast_permission", "");

			Intent intent = new Intent(
					"com.obbelia.android.PAYMENT_STATUS_CHANGED");
			Bundle bundle = new Bundle();

			bundle.putInt("billing_status",
					billingStatus);
			bundle.putString("credit_amount",
					creditAmount);
			bundle.putString("credit_name",
					creditName);
			bundle.putString("message_id",
					String.valueOf(rowId));
			bundle.putString("payment_code",
					this.getRequestId());

			bundle.putString("price_amount",
					priceAmount);
			bundle.putString("price_currency",
					priceCurrency);
			bundle.putString("product_name",
					product);
			bundle.putString("sku", sku);

			bundle.putString("service_id", serviceId);

			bundle.putString("user_id",
					userId);

			intent.putExtras(bundle);
			context.sendOrderedBroadcast(intent, permission);

			lastBroadcastStatus = billingStatus;

		}
	}

	public static void broadcastStatusUpdate(Context context, int status,
			String serviceId, String productName) {
		if (!Obbelia.isPaymentBroadcastEnabled(context)) {
			DebugLog.logError("Broadcasts is disabled.");
			return;
		}

		SharedPreferences sp = context.getSharedPreferences(
				"com.obbelia.android.PREFS", Context.MODE_PRIVATE);
		String permission = sp.getString(
				"broadcast_permission", "");

		Intent intent = new Intent(
				"com.obbelia.android.PAYMENT_STATUS_CHANGED");
		Bundle bundle = new Bundle();

		bundle.putInt("billing_status", status);
		bundle.putString("message_id", String.valueOf(-1));

		bundle.putString("product_name", productName);

		bundle.putString("service_id", serviceId);
		bundle.putString("user_id",
				DeviceInfo.getSubscriberIdOrDeviceId(context));
		intent.putExtras(bundle);
		context.sendOrderedBroadcast(intent, permission);
	}

	/**
	 * Creates a five digit payment code.
	 */
	public String makePaymentCode() {
		String text = serviceId + userId + this.getRequestId() + appId;
		BigInteger hashedOwner = Md5Hash.md5(text);
		BigInteger r = hashedOwner.mod(MODULUS);
		String result = r.toString(10);
		while (result.length() < 5) { // 5, because modulus is 100'000
			result = "0" + result;
		}
		return result;
	}

	/**
	 * This method creates payment code for extended payment flow.
	 */
	public String makeExtendedCode() {
		String text = serviceId + userId + this.getRequestId() + priceCode
				+ appId;
		BigInteger hashedOwner = Md5Hash.md5(text);
		BigInteger r = hashedOwner.mod(MODULUS);
		String result = r.toString(10);
		while (result.length() < 5) { // 5, because modulus is 100'000
			result = "0" + result;
		}
		return "e" + result;
	}

	public PaymentResponse toPaymentResponse() {

		return new PaymentResponse(this);
	}

	public String getConfirmPattern() {
		return confirmPattern;
	}

	public String getFailedPattern() {
		return failedPattern;
	}

	public String getSku() {
		return sku;
	}

	public double getMultiplier() {
		return multiplier;
	}

}
