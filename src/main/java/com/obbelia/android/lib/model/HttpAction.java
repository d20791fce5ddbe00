package com.obbelia.android.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.obbelia.android.BasePoller;
import com.obbelia.android.DeviceInfo;
import com.obbelia.android.ObbeliaException;
import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.HttpRequest;
import com.obbelia.android.HttpResult;
import com.obbelia.android.DebugLog;
import com.obbelia.android.Md5Hash;
import com.obbelia.android.PaymentResponseParser;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class HttpAction extends BasePoller implements Action {

	private String url, method;
	private Context appContext;
	private String name;
	private int responseType;
	private boolean signed = false;

	private String errorText = null;
	private String successText = null;
	private Action nextAction = null;

	private TreeMap params; // name -> SmsPattern, case-insensitive keys

	private volatile boolean requesting;

	public String getErrorText() {
		return errorText;
	}

	public String getSuccessText() {
		return successText;
	}

	public Action getNextAction() {
		return nextAction;
	}

	/*
	 * Overrides the response type given at construction.
	 */
	public void setResponseType(int responseType) {
		this.responseType = responseType;
	}

	public HttpAction(Context context, PaymentService service, Bundle bundle) {

		this(context, service, bundle
				.getString("com.obbelia.android.bundle.URL"), bundle
				.getString("com.obbelia.android.bundle.METHOD"), bundle
				.getString("com.obbelia.android.bundle.NAME"), bundle
				.getInt("com.obbelia.android.bundle.RESPONSE_TYPE", 1));

		signed = bundle.getBoolean("com.obbelia.android.bundle.SIGNATURE", false);

		@SuppressWarnings({ "unchecked" })
		HashMap paramsHash = (HashMap) bundle
				.getSerializable("com.obbelia.android.bundle.PARAMS");
		Set keySet = paramsHash.keySet();
		for (Iterator it = keySet.iterator(); it.hasNext();) {
			String key = (String) it.next();
			params.put(key, paramsHash.get(key));
		}
	}

	public HttpAction(Context context, PaymentService service, String url,
			String method, String name, int responseType) {
		super(context);
		params = new TreeMap(String.CASE_INSENSITIVE_ORDER);

		DebugLog.logDebug("New httpAction[" + method + ", " + url + "]");
		this.url = url;
		this.method = method;
		this.appContext = context;
		this.name = name;
		this.responseType = responseType;

		// default parameters for CCB responses
		if (responseType == 3) {
			onEvent(new SmsPattern("device_id", null, true,
					null)); // required param
			onEvent(new SmsPattern("payment_code", null,
					false, null)); // could be
			// optional
		}

	}

	public SmsPattern getParam(String name) {

		return (SmsPattern) params.get(name);
	}

	@Override
	public final void onEvent(SmsPattern param) {

		if ("sig".equalsIgnoreCase(param.getName())) {
			DebugLog.logDebug("For this action should be computed signature.");
			signed = true;
		} else {
			DebugLog.logDebug("Added param " + param.getName() + " = "
					+ param.getText());
			params.put(param.getName(), param);
		}
	}

	@Override
	public Bundle toBundle() {
		Bundle result = new Bundle();
		result.putString("com.obbelia.android.bundle.URL", url);
		result.putString("com.obbelia.android.bundle.METHOD", method);
		result.putString("com.obbelia.android.bundle.NAME", name);
		result.putString("com.obbelia.android.bundle.TYPE",
				"http_request");
		
		result.putInt("com.obbelia.android.bundle.RESPONSE_TYPE", responseType);
		result.putBoolean("com.obbelia.android.bundle.SIGNATURE", signed);

		HashMap paramsHash = new HashMap(params.size());
		Set keySet = params.keySet();
		for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			paramsHash.put(key, params.get(key));
		}
		result.putSerializable("com.obbelia.android.bundle.PARAMS", paramsHash);

		return result;
	}

	@Override
	public String getName() {
		return name;
	}

	private void fillParam(String name, String text) {
		SmsPattern p = (SmsPattern) params.get(name);
		if (p != null && TextUtils.isEmpty(p.getText())) {
			p.setText(text);

		}
	}

	@Override
	public void execute(PaymentService service, Message message, Map customParams,
			PaymentResultListener listener) throws ObbeliaException {
		try {

			fillParam("network_type", DeviceInfo.getNetworkType(appContext));

			fillParam("service_id", message.getServiceId());
			fillParam("payment_code", message.getRequestId());
			fillParam("price_code", message.getPriceCode());
			fillParam("product_name", message.getProduct());
			fillParam("service_name", service.getServiceName());
			fillParam("user_id", message.getUserId());
			fillParam( "multiplier", String.format(Locale.ENGLISH, "%.2f", message.getMultiplier()) );
			fillParam("sku", message.getSku());

			fillParam("device_id", DeviceInfo.getDeviceId(appContext));

			fillParam("price_amount", message.getPriceAmount());
			fillParam("price_currency", message.getPriceCurrency());
			
			// custom values only fill parameters that are still empty
			if (customParams != null) {
				Set entrySet = customParams.entrySet();
				for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					fillParam((String) entry.getKey(), (String) entry.getValue());
				}
			}

			TreeMap requestParams = new TreeMap();
			Collection values = params.values();
			for (Iterator it = values.iterator(); it.hasNext();) {
				SmsPattern p = (SmsPattern) it.next();

				String text = p.getText();
				if (!TextUtils.isEmpty(text)) {
					p.setText(text);
					requestParams.put(p.getName(), text);

				} else {

					if (p.isRequired()) {
						DebugLog.logError("Required param(" + p.getName()
								+ " left empty.");
					}
				}
			}

			if (signed) {
				requestParams.put("sig", computeSignature(service));
			}

			HttpRequest request = new HttpRequest(url, requestParams,
					1, 20000,
					1, this.method);

			requesting = true;

			HttpResult response = execute(request);
			DebugLog.logDebug("response received, statusCode" + response.statusCode);

			String billingCode = null;

			if (responseType == 1 || responseType == 3) {

				PaymentResponseParser parser = new PaymentResponseParser(
						appContext, service, message);

				try {

					if (response.error != null)
						throw response.error;

					// 200 OK
					if (response.statusCode != 200 || response.stream == null) {
						ObbeliaLog.debug("Server didn't returned code 200 OK.");
						throw new ObbeliaException(true,
								8,
								"Server didn't returned code 200 OK");
					}
					
					parser.parse(response.stream);

					billingCode = parser.getCode();
					nextAction = parser.getCreditCardAction();

					errorText = parser.getError();
					successText = parser.getText();

				} catch (IOException ioEx) {
					DebugLog.logDebug("Unknown io exception while parsing "
											+ "RESPONSE_"
											+ ((responseType == 1) ? "DCB"
													: "CCB") + "_XML", ioEx);

					throw new ObbeliaException(true,
							8,
							"Timeout");
				}
			}

			if (!TextUtils.isEmpty(billingCode)
					&& service.getPaymentMode() == 4) {
				
				message.setRequestId(billingCode);
			}

			requesting = false;

		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private String computeSignature(PaymentService service) {
		String result = null;
		StringBuilder signedText = new StringBuilder();
		Set entries = params.entrySet();
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			SmsPattern param = (SmsPattern) entry.getValue();
			if (!TextUtils.isEmpty(param.getText())) {
				signedText.append(param.getName()).append('=').append(param.getText());
			}
		}
		signedText.append(service.getAppId());
		result = Md5Hash.toHexString(signedText.toString());
		DebugLog.logDebug("hashed string: " + signedText.toString());
		DebugLog.logDebug("hash: " + result);

		return result;

	}

	@Override
	public synchronized void cancel() {
		if (requesting) {
			super.cancel();
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
