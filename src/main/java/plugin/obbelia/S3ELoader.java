/*
 * Exposes the same payment library to a native engine host through LoaderActivity.m_Activity.
 * Native code obtains request handles from payment_request_create or service_request_create, fills
 * them through the setters and passes them to findService, findPayment or makePayment. It then
 * reads the response objects it receives through the payment_response_* and service_response_*
 * getters. Results reach native code asynchronously through OnStatusChangeCallback. makePayment
 * validates the request, resets the UI-state flag and launches the payment activity together with
 * a watcher thread, while paymentInProgress turns away overlapping payments.
 */
package plugin.obbelia;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.obbelia.android.CmccBilling;
import com.obbelia.android.EditorCommitter;
import com.obbelia.android.FetchLauncher;
import com.obbelia.android.FetchRequest;
import com.obbelia.android.Obbelia;
import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.PaymentRequestBuilder;
import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * Native engine host bridge. The native side holds requests and responses as opaque Object handles that are
 * cast back here. The receiver and preferences listener are registered at construction and removed
 * in terminate.
 */
public class S3ELoader {

	/**
	 * Boolean flag in the com.obbelia.android.PREFS file. makePayment resets it and hands its name
	 * to the intent as UI_FINISH_KEY, and StatusCallbackTask reads it to pick 0 or -1.
	 */
	private static final String PREFERENCES_UI_STATE = "plugin.obbelia.UI_STATE_CHANGE";
	/**
	 * A fixed permission name, unlike LuaLoader's package-prefixed one; init uses it both to
	 * enable broadcasts and to register the receiver.
	 */
	private static final String PERMISSION = "plugin.obbelia.PAYMENT_BROADCAST_PERMISSION";

	// Response cache for when a refresh is needed
	volatile ObbeliaPaymentResponse pendingResponse;
	/**
	 * Non-null exactly while registered; init creates it and terminate clears it.
	 */
	private OnSharedPreferenceChangeListener preferencesListener;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * While true, makePayment returns -1 without launching anything.
	 */
	volatile boolean paymentInProgress = false;

	/**
	 * Implemented natively. findService and findPayment pass the caller's request id; for status
	 * broadcasts StatusCallbackTask passes 0 when the UI-state flag is set and -1 otherwise.
	 */
	public native void OnStatusChangeCallback(Object response, int requestId);

	public S3ELoader() {
		init();
	}

	/**
	 * A missing permission is only logged, so the payment continues.
	 */
	private void checkPermission(String permission) {
		int granted = LoaderActivity.m_Activity.checkCallingOrSelfPermission(permission);
		if (granted != PackageManager.PERMISSION_GRANTED) {
			ObbeliaLog.error(String.format("Required permission \"%s\" is NOT granted.", permission));
		}
	}

	/**
	 * Each registration is guarded by a null check, so calling init again does not register twice,
	 * and init can be called after terminate to register again.
	 */
	public void init() {
		if (broadcastReceiver == null) {
			// Broadcasts are enabled with the same permission that the receiver requires below.
			Obbelia.enablePaymentBroadcast(LoaderActivity.m_Activity, PERMISSION);
			broadcastReceiver = new PaymentStatusReceiver(this);
			IntentFilter filter = new IntentFilter("com.obbelia.android.PAYMENT_STATUS_CHANGED");
			LoaderActivity.m_Activity.registerReceiver(broadcastReceiver, filter, PERMISSION, null);
		}
		if (preferencesListener == null) {
			preferencesListener = new PaymentStateListener(this);
			SharedPreferences prefs = LoaderActivity.m_Activity.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(preferencesListener);
		}
	}

	/**
	 * Undoes init: the listener is removed first, then the receiver, then exitCmcc runs. The
	 * return value is always 0.
	 */
	public int terminate() {
		if (preferencesListener != null) {
			SharedPreferences prefs = LoaderActivity.m_Activity.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
			prefs.unregisterOnSharedPreferenceChangeListener(preferencesListener);
			preferencesListener = null;
		}
		if (broadcastReceiver != null) {
			LoaderActivity.m_Activity.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		CmccBilling.exitCmcc();
		return 0;
	}

	public void setLoggingEnabled(boolean enableLogging) {
		Obbelia.setLoggingEnabled(enableLogging);
	}

	public void findService(Object request, int requestId) {
		// The handle must come from service_request_create, or the cast throws ClassCastException.
		FetchRequest req = (FetchRequest) request;
		// serviceId and appSecret are filled by service_request_setService.
		if (TextUtils.isEmpty(req.serviceId) || TextUtils.isEmpty(req.appSecret)) {
			throw new IllegalArgumentException("Unable to find service for the request. serviceId and appSecret cannot be empty.");
		}
		// requestId is handed to FindServiceListener so that the native side can match the
		// asynchronous result to its request.
		FetchLauncher.start(LoaderActivity.m_Activity, req, new FindServiceListener(this, requestId));
	}

	public void findPayment(Object request, int requestId) {
		// The intent is built only so that the values the library would send can be read back from
		// its extras for validation.
		Intent intent = ((PaymentRequestBuilder)request).build().toIntent(LoaderActivity.m_Activity);
		String productName = intent.getStringExtra("com.obbelia.android.extra.PRODUCT_NAME");
		String serviceId = intent.getStringExtra("com.obbelia.android.extra.SERVICE_ID");
		String appSecret = intent.getStringExtra("com.obbelia.android.extra.APP_SECRET");
		if (TextUtils.isEmpty(productName) || TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
			throw new IllegalArgumentException("Unable to find payment for the request. productName, serviceId and appSecret cannot be empty.");
		}
		NonConsumableStatusThread statusThread = new NonConsumableStatusThread(this, serviceId, appSecret, productName, requestId);
		statusThread.start();
	}

	/**
	 * Returns -1 if a payment is already running and 0 once started. Validation runs before
	 * paymentInProgress is set, so an argument error does not block later requests.
	 */
	public int makePayment(Object request) {
		// The handle is cast before the in-progress check, so a wrong handle type throws even
		// while a payment is running.
		PaymentRequestBuilder req = (PaymentRequestBuilder)request;
		if (paymentInProgress) {
			ObbeliaLog.debug("Another payment request was ignored");
			return -1;
		}
		ObbeliaLog.debug("Starting payment. Obbelia in-app library v9.0 build 31");
		Intent intent = req.build().toIntent(LoaderActivity.m_Activity);
		intent.putExtra("com.obbelia.android.extra.UI_FINISH_KEY", PREFERENCES_UI_STATE);
		// A missing extra reads as 0 and counts as consumable; type 1 makes the payment
		// non-consumable, and then a product name is required.
		int productType = intent.getIntExtra("com.obbelia.android.extra.PRODUCT_TYPE", 0);
		// Product type 1 marks a non-consumable payment
		boolean consumable = (productType != 1);
		String productName = intent.getStringExtra("com.obbelia.android.extra.PRODUCT_NAME");
		if (!consumable && TextUtils.isEmpty(productName)) {
			throw new IllegalArgumentException("Payment is non-consumable but no valid product name was specified.");
		}

		// Ensure that required permissions are granted.
		checkPermission(Manifest.permission.INTERNET);
		checkPermission(Manifest.permission.ACCESS_NETWORK_STATE);
		checkPermission(Manifest.permission.READ_PHONE_STATE);
		checkPermission(Manifest.permission.RECEIVE_SMS);
		checkPermission(Manifest.permission.SEND_SMS);

		// The cached response and the UI flag are reset only once validation has passed, so a
		// rejected request leaves the previous state untouched.
		pendingResponse = null;
		//noinspection ConstantConditions
		SharedPreferences.Editor editor = LoaderActivity.m_Activity.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE).edit();
		editor.putBoolean(PREFERENCES_UI_STATE, false);
		EditorCommitter.applyEditor(editor);
		// paymentInProgress is set only after the activity launch call returns.
		LoaderActivity.m_Activity.startActivityForResult(intent, LuaLoader.PAYMENT_REQUEST_CODE);
		paymentInProgress = true;
		PaymentWatcherThread watcherThread = new PaymentWatcherThread(this);
		watcherThread.start();
		return 0;
	}

	/**
	 * The returned builder is the opaque handle used by every payment_request_* setter and by
	 * findPayment and makePayment; payment_request_delete has an empty body.
	 */
	public Object payment_request_create() {
		return new PaymentRequestBuilder();
	}

	public void payment_request_delete(Object request) {
	}

	/**
	 * Every setter casts the handle, so passing a service request handle throws
	 * ClassCastException.
	 */
	public void payment_request_setService(Object handle, String serviceId, String appSecret) {
		((PaymentRequestBuilder)handle).setService(serviceId, appSecret);
	}

	public void payment_request_setConsumable(Object handle, boolean consumable) {
		((PaymentRequestBuilder)handle).setConsumable(consumable);
	}

	public void payment_request_setCreditsMultiplier(Object handle, double creditsMultiplier) {
		((PaymentRequestBuilder)handle).setCreditsMultiplier(creditsMultiplier);
	}

	public void payment_request_setDisplayString(Object handle, String displayString) {
		((PaymentRequestBuilder)handle).setDisplayString(displayString);
	}

	public void payment_request_setIcon(Object handle, int resourceId) {
		((PaymentRequestBuilder)handle).setIcon(resourceId);
	}

	public void payment_request_setPriceAmount(Object handle, String priceAmount) {
		((PaymentRequestBuilder)handle).setPriceAmount(priceAmount);
	}

	public void payment_request_setPriceCurrency(Object handle, String priceCurrency) {
		((PaymentRequestBuilder)handle).setPriceCurrency(priceCurrency);
	}

	public void payment_request_setProductName(Object handle, String productName) {
		((PaymentRequestBuilder)handle).setProductName(productName);
	}

	public void payment_response_delete(Object response) {
	}

	public int payment_response_getBillingStatus(Object response) {
		return ((ObbeliaPaymentResponse)response).getBillingStatus();
	}

	public String payment_response_getCreditAmount(Object response) {
		return ((ObbeliaPaymentResponse)response).getCreditAmount();
	}

	public String payment_response_getCreditName(Object response) {
		return ((ObbeliaPaymentResponse)response).getCreditName();
	}

	public String payment_response_getPaymentCode(Object response) {
		return ((ObbeliaPaymentResponse)response).getPaymentCode();
	}

	public String payment_response_getPriceAmount(Object response) {
		return ((ObbeliaPaymentResponse)response).getPriceAmount();
	}

	public String payment_response_getPriceCurrency(Object response) {
		return ((ObbeliaPaymentResponse)response).getPriceCurrency();
	}

	public String payment_response_getProductName(Object response) {
		return ((ObbeliaPaymentResponse)response).getProductName();
	}

	public String payment_response_getMessageId(Object response) {
		// The message id is read through getBroadcastMessageId.
		return ((ObbeliaPaymentResponse)response).getBroadcastMessageId();
	}

	public String payment_response_getServiceId(Object response) {
		return ((ObbeliaPaymentResponse)response).getServiceId();
	}

	public String payment_response_getUserId(Object response) {
		return ((ObbeliaPaymentResponse)response).getUserId();
	}

	public String payment_response_getSku(Object response) {
		return ((ObbeliaPaymentResponse)response).getSku();
	}

	public Object service_request_create() {
		// Defaults to a null id and secret and a 2000 ms timeout; findService rejects the request
		// until service_request_setService fills both.
		return new FetchRequest(null, null, 2000);
	}

	public void service_request_delete(Object req) {
	}

	public void service_request_setService(Object handle, String serviceId, String appSecret) {
		FetchRequest req = (FetchRequest) handle;
		req.serviceId = serviceId;
		req.appSecret = appSecret;
	}

	public void service_request_setTimeout(Object handle, int timeout) {
		FetchRequest req = (FetchRequest) handle;
		// The timeout is stored as given; unlike LuaLoader, 0 is not replaced with 2000.
		req.timeoutMillis = timeout;
	}

	public void service_response_delete(Object response) {
	}

	public int service_response_getServiceStatus(Object response) {
		// The handle must be a ServiceResponse, whose public fields are read directly.
		return ((ServiceResponse) response).serviceStatus;
	}

	public String service_response_getServiceId(Object response) {
		return ((ServiceResponse) response).serviceId;
	}

}
