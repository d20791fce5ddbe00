/*
 * Exposes the payment library to Corona Lua scripts. invoke registers a library table of functions
 * and numeric constants. Each Lua-facing method reads its settings from a table at stack index 1
 * and an optional function at index 2. Lua functions are kept as registry references: listenerRef
 * for the current payment and callbackRef for status updates. setStatusCallback and makePayment
 * register or remove the payment-status broadcast receiver depending on whether either reference
 * is set. makePayment resets a UI-state flag in shared preferences, re-registers a preferences
 * listener, launches the payment activity and starts a polling thread. onExiting releases the
 * receiver, the listener and both references.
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

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.obbelia.android.CmccBilling;
import com.obbelia.android.EditorCommitter;
import com.obbelia.android.FetchLauncher;
import com.obbelia.android.FetchRequest;
import com.obbelia.android.HexEncoder;
import com.obbelia.android.Obbelia;
import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.PaymentRequest;
import com.obbelia.android.PaymentRequestBuilder;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements CoronaRuntimeListener, JavaFunction {

	/**
	 * Request code for startActivityForResult; S3ELoader passes the same value.
	 */
	static final int PAYMENT_REQUEST_CODE = 234567;

	// Response cache for when a refresh is needed
	volatile ObbeliaPaymentResponse pendingResponse;
	/**
	 * Registry reference to the listener given to the latest makePayment call, or REFNIL when
	 * there is none; it is freed when the next payment starts and in onExiting.
	 */
	volatile int listenerRef;
	/**
	 * Registry reference to the function given to setStatusCallback, or REFNIL when none was
	 * given.
	 */
	volatile int callbackRef;
	private OnSharedPreferenceChangeListener preferencesListener;
	private BroadcastReceiver paymentReceiver;
	CoronaActivity activity;
	private String permissionName;
	/**
	 * Guards paymentReceiver and preferencesListener so that the register and unregister methods
	 * cannot interleave and register a second instance.
	 */
	private Object lock;
	/**
	 * Set just before the payment activity is launched; while it is true, makePayment returns at
	 * once and does nothing.
	 */
	volatile boolean paymentInProgress;

	@SuppressWarnings({"ConstantConditions"})
	public LuaLoader() {
		// Construction fails unless a Corona activity already exists, because every receiver,
		// preference and intent call below goes through it.
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if (coronaActivity == null) {
			throw new IllegalArgumentException("Activity cannot be null.");
		}
		activity = coronaActivity;
		listenerRef = CoronaLua.REFNIL;
		callbackRef = CoronaLua.REFNIL;
		preferencesListener = null;
		// The package-prefixed permission is given both to enablePaymentBroadcast and, in
		// registerPaymentReceiver, to registerReceiver as the required broadcaster permission.
		permissionName = activity.getPackageName() + ".PAYMENT_BROADCAST_PERMISSION";
		lock = new Object();
		paymentInProgress = false;
		Obbelia.enablePaymentBroadcast(activity, permissionName);
		// Registering as a runtime listener is what makes onExiting run, and onExiting does the
		// cleanup.
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * A missing permission is only logged, so the payment still goes ahead.
	 */
	private void checkPermission(String permission) {
		int granted = activity.checkCallingOrSelfPermission(permission);
		if (granted != PackageManager.PERMISSION_GRANTED) {
			ObbeliaLog.error(String.format("Required permission \"%s\" is NOT granted.", permission));
		}
	}

	/**
	 * Runs when Lua requires the plugin, with the library name as argument 1. L.register leaves
	 * the library table on top, so each pushed value sits at -1 and the table at -2 for setField.
	 * Returning 1 hands that table back to require.
	 */
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new SetLoggingFunction(this),
				new SetStatusCallbackFunction(this),
				new FindServiceFunction(this),
				new FindPaymentFunction(this),
				new MakePaymentFunction(this),
				new NewPaymentRequestFunction(this)
		};
		String libName = L.toString(1);
		L.register(libName, luaFunctions);

		L.pushString("9.0");
		L.setField(-2, "VERSION");

		// Codes that callers compare with the billingStatus field of the result tables built by
		// pushBillingResult.
		L.pushInteger(0);
		L.setField(-2, "BILLING_STATUS_NOT_SENT");
		L.pushInteger(1);
		L.setField(-2, "BILLING_STATUS_PENDING");
		L.pushInteger(2);
		L.setField(-2, "BILLING_STATUS_BILLED");
		L.pushInteger(3);
		L.setField(-2, "BILLING_STATUS_FAILED");
		L.pushInteger(4);
		L.setField(-2, "BILLING_STATUS_USE_ALTERNATIVE_METHOD");

		// Codes for the serviceStatus field set by pushServiceStatus.
		L.pushInteger(0);
		L.setField(-2, "SERVICE_STATUS_UNKNOWN");
		L.pushInteger(1);
		L.setField(-2, "SERVICE_STATUS_AVAILABLE");
		L.pushInteger(2);
		L.setField(-2, "SERVICE_STATUS_UNAVAILABLE");

		return 1;
	}

	public void onLoaded(CoronaRuntime runtime) {
	}

	public void onStarted(CoronaRuntime runtime) {
	}

	public void onSuspended(CoronaRuntime runtime) {
	}

	public void onResumed(CoronaRuntime runtime) {
	}

	/**
	 * The receiver and preferences listener are removed before the references are deleted, so that
	 * no further event is dispatched using a reference that is being freed.
	 */
	public void onExiting(CoronaRuntime runtime) {
		LuaState luaState = runtime.getLuaState();
		unregisterPaymentReceiver(luaState);
		unregisterPreferencesListener(luaState);

		if (listenerRef != CoronaLua.REFNIL) {
			CoronaLua.deleteRef(luaState, listenerRef);
			listenerRef = CoronaLua.REFNIL;
		}
		if (callbackRef != CoronaLua.REFNIL) {
			CoronaLua.deleteRef(luaState, callbackRef);
			callbackRef = CoronaLua.REFNIL;
		}
		CmccBilling.exitCmcc();
	}

	// Push ServiceStatus into table at the top of the stack
	void pushServiceStatus(LuaState L, int status, String id) {
		// Leaves the new table on the stack for the caller. Its absolute index stays valid while
		// values are pushed; for example (1, "abc") gives {serviceStatus=1, serviceId="abc"}.
		L.newTable();
		int top = L.getTop();

		L.pushNumber(status);
		L.setField(top, "serviceStatus");
		L.pushString(id);
		L.setField(top, "serviceId");
	}

	// Push BillingResult into table at the top of the stack
	final void pushBillingResult(LuaState L, int billingStatus, String creditAmount, String creditName, String messageId, String paymentCode, String priceAmount,
								 String priceCurrency, String productName, String sku, String serviceId, String userId) {
		L.newTable();
		int top = L.getTop();

		// The two arrays are matched by position, so a new field must be added to both at the same
		// place. Null values are skipped, so Lua sees those fields as nil.
		String[] fieldNames = {"creditAmount", "creditName", "messageId", "paymentCode", "priceAmount",
				"priceCurrency", "productName", "sku", "serviceId", "userId"};
		String[] fieldValues = {creditAmount, creditName, messageId, paymentCode, priceAmount,
				priceCurrency, productName, sku, serviceId, userId};
		L.pushNumber(billingStatus);
		L.setField(top, "billingStatus");
		for (int i = 0; i < fieldValues.length; i++) {
			if (fieldValues[i] != null) {
				L.pushString(fieldValues[i]);
				L.setField(top, fieldNames[i]);
			}
		}
	}

	/**
	 * On the UI thread, SendResponseTask clears pendingResponse and dispatches LuaCompleteTask if
	 * there is no listener or forceRefresh is set. Otherwise it caches the response in
	 * pendingResponse.
	 */
	void runOnUiThreadResponse(CoronaRuntimeTaskDispatcher dispatcher, ObbeliaPaymentResponse response, boolean forceRefresh) {
		activity.runOnUiThread(new SendResponseTask(this, forceRefresh, response, dispatcher));
	}

	private void registerPaymentReceiver(LuaState L) {
		// A repeat call does nothing while a receiver exists; the dispatcher is created each time
		// but is used only when a new receiver is made.
		final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
		synchronized (lock) {
			if (paymentReceiver == null) {
				paymentReceiver = new PaymentResultReceiver(this, dispatcher);
				IntentFilter filter = new IntentFilter("com.obbelia.android.PAYMENT_STATUS_CHANGED");
				// Only broadcasts from senders holding permissionName are delivered; the null
				// handler runs onReceive on the main thread.
				activity.registerReceiver(paymentReceiver, filter, permissionName, null);
			}
		}
	}

	final void unregisterPaymentReceiver(LuaState luaState) {
		synchronized (lock) {
			if (paymentReceiver != null) {
				activity.unregisterReceiver(paymentReceiver);
				paymentReceiver = null;
			}
		}
	}

	private void registerPreferencesListener(LuaState luaState) {
		final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(luaState);
		synchronized (lock) {
			if (preferencesListener == null) {
				preferencesListener = new LuaPreferencesListener(this, dispatcher);
				// Listens on the library's preference file, which holds the UI_STATE_CHANGE flag
				// that makePayment resets.
				SharedPreferences prefs = activity.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
				prefs.registerOnSharedPreferenceChangeListener(preferencesListener);
			}
		}
	}

	private void unregisterPreferencesListener(LuaState luaState) {
		synchronized (lock) {
			if (preferencesListener != null) {
				SharedPreferences prefs = activity.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
				prefs.unregisterOnSharedPreferenceChangeListener(preferencesListener);
				preferencesListener = null;
			}
		}
	}

	final int setLoggingEnabled(LuaState L) {
		// checkBoolean raises a Lua error when argument 1 is not a boolean.
		boolean enableLogging = L.checkBoolean(1);
		Obbelia.setLoggingEnabled(enableLogging);
		return 0;
	}

	final int setStatusCallback(LuaState L) {
		// Any earlier callback is freed first. If argument 1 is not a function (nil, for example),
		// checkType throws, the exception is swallowed and callbackRef stays REFNIL, so passing
		// nil clears the callback.
		if (callbackRef != CoronaLua.REFNIL) {
			CoronaLua.deleteRef(L, callbackRef);
			callbackRef = CoronaLua.REFNIL;
		}
		try {
			L.checkType(1, LuaType.FUNCTION);
			L.pushValue(1);
			callbackRef = L.ref(LuaState.REGISTRYINDEX);
		} catch (Exception ignored) {
		}
		if (callbackRef != CoronaLua.REFNIL || listenerRef != CoronaLua.REFNIL) {
			registerPaymentReceiver(L);
		}
		else {
			unregisterPaymentReceiver(L);
		}
		return 0;
	}

	final int findService(LuaState L) {
		final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
		int callback = CoronaLua.REFNIL;
		try {
			// The listener is optional; without it, REFNIL is handed to LuaFindServiceListener.
			L.checkType(2, LuaType.FUNCTION);
			L.pushValue(2);
			callback = L.ref(LuaState.REGISTRYINDEX);
		} catch (Exception ignored) {
		}
		L.getField(1, "timeout");
		// A missing timeout reads as 0, and 0 is turned into the 2000 ms default below;
		// timeout=5000 is used as given.
		int timeout = L.toInteger(-1);
		L.pop(1);

		L.getField(1, "serviceId");
		String serviceId = L.toString(-1);
		L.pop(1);

		L.getField(1, "appSecret");
		String appSecret = L.toString(-1);
		L.pop(1);

		if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
			throw new IllegalArgumentException("Unable to find service for the request. serviceId and appSecret cannot be empty.");
		}
		FetchRequest fetchRequest = new FetchRequest(serviceId, appSecret, timeout != 0 ? timeout : 2000);
		// The lookup runs asynchronously; its result reaches Lua through LuaFindServiceListener
		// with the callback reference and dispatcher.
		FetchLauncher.start(activity, fetchRequest, new LuaFindServiceListener(this, callback, dispatcher));
		return 0;
	}

	final int findPayment(LuaState L) {
		final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
		int callback = CoronaLua.REFNIL;
		try {
			L.checkType(2, LuaType.FUNCTION);
			L.pushValue(2);
			callback = L.ref(LuaState.REGISTRYINDEX);
		} catch (Exception ignored) {
		}
		L.getField(1, "productName");
		// The product name goes through HexEncoder.encode before it is validated and sent on,
		// whereas makePayment uses the raw name.
		String productName = HexEncoder.encode(L.toString(-1));
		L.pop(1);

		L.getField(1, "serviceId");
		String serviceId = L.toString(-1);
		L.pop(1);

		L.getField(1, "appSecret");
		String appSecret = L.toString(-1);
		L.pop(1);

		if (TextUtils.isEmpty(productName) || TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
			throw new IllegalArgumentException("Unable to find payment for the request. productName, serviceId and appSecret cannot be empty.");
		}
		// The status lookup runs on its own thread, so this Lua call returns at once; the result
		// comes back through the callback and dispatcher.
		LuaNonConsumableStatusThread statusThread = new LuaNonConsumableStatusThread(this, serviceId, appSecret, productName, callback, dispatcher);
		statusThread.start();
		return 0;
	}

	final int makePayment(LuaState L) {
		if (paymentInProgress) {
			ObbeliaLog.debug("Another payment request was ignored");
			return 0;
		}
		ObbeliaLog.debug("Starting payment. Obbelia in-app library v9.0 build 31");
		// The previous payment's listener is freed before a new one may be stored, so only the
		// current payment's listener is referenced.
		if(listenerRef != CoronaLua.REFNIL) {
			CoronaLua.deleteRef(L, listenerRef);
			listenerRef = CoronaLua.REFNIL;
		}
		// Dropping the cached response keeps the previous payment's result from being reported for
		// this one.
		pendingResponse = null;

		// Reset the UI state flag before starting the payment
		SharedPreferences.Editor editor = activity.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE).edit();
		// Set to false before the payment UI opens. The same key is passed to the intent as
		// UI_FINISH_KEY below.
		editor.putBoolean("plugin.obbelia.UI_STATE_CHANGE", false);
		EditorCommitter.applyEditor(editor);

		try {
			L.checkType(2, LuaType.FUNCTION);
			L.pushValue(2);
			listenerRef = L.ref(LuaState.REGISTRYINDEX);
		} catch (Exception ignored) {
		}
		L.getField(1, "consumable");
		// Missing fields read as false, 0 or null. A plain table with no consumable field is
		// therefore non-consumable; tables from newPaymentRequest default to consumable=true,
		// creditsMultiplier=1 and icon=-1.
		boolean consumable = L.toBoolean(-1);
		L.pop(1);

		L.getField(1, "displayString");
		String displayString = L.toString(-1);
		L.pop(1);

		L.getField(1, "creditsMultiplier");
		double creditsMultiplier = L.toNumber(-1);
		L.pop(1);

		L.getField(1, "icon");
		// Rounded to the nearest whole number: 2.6 becomes 3 and the default -1 stays -1.
		int icon = (int)Math.round(L.toNumber(-1));
		L.pop(1);

		L.getField(1, "priceAmount");
		String priceAmount = L.toString(-1);
		L.pop(1);

		L.getField(1, "priceCurrency");
		String priceCurrency = L.toString(-1);
		L.pop(1);

		L.getField(1, "productName");
		String productName = L.toString(-1);
		L.pop(1);

		L.getField(1, "serviceId");
		String serviceId = L.toString(-1);
		L.pop(1);

		L.getField(1, "appSecret");
		String appSecret = L.toString(-1);
		L.pop(1);

		// Only non-consumable payments need a product name. serviceId and appSecret are checked
		// for null only, so empty strings pass.
		if (!consumable && TextUtils.isEmpty(productName)) {
			throw new IllegalArgumentException("Payment is non-consumable but no valid product name was specified.");
		}
		if (serviceId == null || appSecret == null) {
			throw new IllegalArgumentException("serviceId and appSecret must be specified.");
		}

		PaymentRequestBuilder builder = new PaymentRequestBuilder();
		builder.setConsumable(consumable);
		builder.setDisplayString(displayString);
		builder.setCreditsMultiplier(creditsMultiplier);
		builder.setIcon(icon);
		builder.setPriceAmount(priceAmount);
		builder.setPriceCurrency(priceCurrency);
		builder.setProductName(productName);
		builder.setService(serviceId, appSecret);

		// Ensure that required permissions are granted.
		checkPermission(Manifest.permission.INTERNET);
		checkPermission(Manifest.permission.ACCESS_NETWORK_STATE);
		checkPermission(Manifest.permission.READ_PHONE_STATE);
		checkPermission(Manifest.permission.RECEIVE_SMS);
		checkPermission(Manifest.permission.SEND_SMS);

		PaymentRequest request = builder.build();
		Intent intent = request.toIntent(activity);
		intent.putExtra("com.obbelia.android.extra.UI_FINISH_KEY", "plugin.obbelia.UI_STATE_CHANGE");
		// Removing and then adding the listener binds a fresh one to this call's dispatcher on
		// every payment.
		unregisterPreferencesListener(L);
		registerPreferencesListener(L);
		if (callbackRef != CoronaLua.REFNIL || listenerRef != CoronaLua.REFNIL) {
			registerPaymentReceiver(L);
		}
		else {
			unregisterPaymentReceiver(L);
		}
		// The flag is set before the activity is launched, so a makePayment call that arrives
		// right after this one is already rejected.
		paymentInProgress = true;
		activity.startActivityForResult(intent, PAYMENT_REQUEST_CODE);
		PaymentPollThread pollThread = new PaymentPollThread(this);
		pollThread.start();
		return 0;
	}

	/**
	 * Returns a request table preset with defaults plus setter functions, each built around this
	 * loader. With colon syntax such as request:setPriceAmount("1.00"), the table is argument 1
	 * and the value argument 2, which matches setFields.
	 */
	public int newPaymentRequest(LuaState L) {
		L.newTable();
		int top = L.getTop();

		L.pushBoolean(true);
		L.setField(top, "consumable");
		L.pushNumber(1d);
		L.setField(top, "creditsMultiplier");
		L.pushNumber(-1d);
		L.setField(top, "icon");
		L.pushJavaFunction(new ConsumableFunction(this));
		L.setField(top, "setConsumable");
		L.pushJavaFunction(new CreditsMultiplierFunction(this));
		L.setField(top, "setCreditsMultiplier");
		L.pushJavaFunction(new DisplayStringFunction(this));
		L.setField(top, "setDisplayString");
		L.pushJavaFunction(new SetIconFunction(this));
		L.setField(top, "setIcon");
		L.pushJavaFunction(new PriceAmountFunction(this));
		L.setField(top, "setPriceAmount");
		L.pushJavaFunction(new PriceCurrencyFunction(this));
		L.setField(top, "setPriceCurrency");
		L.pushJavaFunction(new ProductNameFunction(this));
		L.setField(top, "setProductName");
		L.pushJavaFunction(new SetServiceFunction(this));
		L.setField(top, "setService");

		return 1;
	}

	/**
	 * Single-field form of setFields, reading its value from argument 2.
	 */
	int setOptionalValue(LuaState L, String field, int type) {
		return setFields(L, field, null, type);
	}

	// 0 STRING, 1 INTEGER, 2 NUMBER, 3 BOOLEAN
	final int setFields(LuaState L, String field1, String field2, int type) {
		String[] fields = {field1, field2};
		int fieldsSet = 0;
		int tableIndex = 1;
		for (String field : fields) {
			if (field != null) {
				if (type == 0 && L.isNil(2 + fieldsSet)) {
					L.pushNil();
				}
				else {
					switch (type) {
						case 0:
							L.pushString(L.checkString(2 + fieldsSet));
							break;
						case 1:
						case 2:
							L.pushNumber(L.checkNumber(2 + fieldsSet));
							break;
						case 3:
							L.pushBoolean(L.checkBoolean(2 + fieldsSet));
							break;
						default:
							L.pushNil();
							break;
					}
				}
				L.setField(tableIndex, field);
				fieldsSet++;
			}
		}
		// Nothing is returned to Lua; the table is changed in place.
		return 0;
	}

}
