/*
 * Runs the payment flow in a WebView dialog instead of the native screens. createWidgetDialog
 * builds a dialog whose WebView loads a signed widget URL carrying the message, price, operator
 * and device details. attachWidget must then be called on the same dialog: it finds that WebView
 * by id 1 and wires the JavaScript bridge, the cancel listener and the clients. The ObbeliaAndroid
 * bridge receives the page's callbacks, saves the outcome to the payment database, notifies the
 * activity and detaches the WebView. The enabled flag and createService let PaymentManager return
 * a widget-mode service instead.
 */
package com.obbelia.android.lib.model;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.obbelia.android.BasePoller;
import com.obbelia.android.DeviceInfo;
import com.obbelia.android.DebugLog;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.OperatorInfo;
import com.obbelia.android.PaymentDatabase;
import com.obbelia.android.SignedUrlBuilder;
import com.obbelia.android.SmsSender;
import com.obbelia.android.Statistics;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

public class Widget {

    /**
     * Read by PaymentManager.fetch, which takes the widget short cut only while this is true.
     * Being a mutable static, it applies to every fetch in the process.
     */
    public static boolean enabled = false;

    /**
     * fetchErrorCode only chooses the inapp parameter through getDeviceType. The URL is loaded
     * before the dialog is returned, and the bridge is added only later, by attachWidget.
     */
    public static Dialog createWidgetDialog(Context context, Message message, String secret, String sku, String priceAmount, String priceCurrency, String displayString, double multiplier, int fetchErrorCode) {
        Statistics.logEvent("Starting to load widget");
        Statistics.addParameter("widget", "true");

        Dialog dialog = new Dialog(context);

        Window window = dialog.getWindow();
        // requestFeature must be called before content is added, which is why the window is set up
        // ahead of setContentView below.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A newly created ARGB_8888 bitmap is fully transparent, so this 1x1 drawable gives the
        // window a transparent background.
        BitmapDrawable background = new BitmapDrawable(Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        window.setBackgroundDrawable(background);
        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        enableDomStorage(webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Id 1 is how attachWidget finds this view again with findViewById.
        webView.setId(1);
        webView.setPadding(0, 0, 0, 0);
        webView.setFocusable(true);
        webView.setOnTouchListener(new TouchFocusListener());

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Keeps the layout at least 180 pixels tall while its content wraps.
        linearLayout.setMinimumHeight(180);
        // On API 11 and up the window is flagged as hardware accelerated, while the WebView itself
        // gets a software layer through the reflective call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            enableSoftwareRendering(webView);
        }
        // message.getRequestId() goes into buildWidgetUrl's paymentCode slot and is sent as
        // payment_code.
        String url = BasePoller.serverUrl(buildWidgetUrl(context,
                message.getServiceId(),
                secret,
                message.getUserId(),
                message.getProduct(),
                sku,
                multiplier,
                message.getRequestId(),
                priceAmount,
                priceCurrency,
                displayString,
                fetchErrorCode));
        DebugLog.logDebug(url);
        webView.loadUrl(url);
        return dialog;
    }

    public static void attachWidget(Dialog dialog, Message message, ObbeliaActivity obbeliaActivity, PaymentService paymentService) {
        PaymentWidgetState widgetState = new PaymentWidgetState();
        WebView webView = (WebView) dialog.findViewById(1);
        widgetState.widgetListener = new ObbeliaAndroid(obbeliaActivity, paymentService, message, webView);
        webView.requestFocus();
        // The @JavascriptInterface methods of the bridge become callable from the page under the
        // name ObbeliaAndroid. The PaymentWidgetState holding the bridge is also handed to the
        // cancel listener.
        webView.addJavascriptInterface(widgetState.widgetListener, "ObbeliaAndroid");
        dialog.setOnCancelListener(new WidgetDialogCancelListener(widgetState, obbeliaActivity, message));
        webView.setWebChromeClient(new JsDialogChromeClient());
        webView.setWebViewClient(new PaymentWebViewClient(obbeliaActivity));
    }

    /**
     * Builds a bare widget-mode service: only the id, the secret and dcb mode 3 are set, and no
     * offline XML or network load takes place.
     */
    public static PaymentService createService(String serviceId, String appSecret) {
        PaymentService paymentService = new PaymentService(serviceId, appSecret);
        paymentService.setDcbMode(3);
        return paymentService;
    }

    // looked up reflectively so the code also runs on API levels without this setter
    private static void enableDomStorage(WebView webView) {
        try {
            // Any failure, including a missing method, is logged and ignored; the dialog is built
            // either way.
            Method method = android.webkit.WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
            method.invoke(webView.getSettings(), new Object[]{Boolean.valueOf(true)});
            DebugLog.logDebug("Dom storage enabled");
        } catch (Exception e) {
            DebugLog.logError("Can't enable DOM storage.", e);
        }
    }

    /**
     * Found by reflection like enableDomStorage. It is called only on API 11 and up, and if it
     * fails the view keeps its default layer type.
     */
    private static void enableSoftwareRendering(View view) {
        try {
            Method method = android.view.View.class.getMethod("setLayerType", new Class[]{Integer.TYPE, android.graphics.Paint.class});
            method.invoke(view, new Object[]{Integer.valueOf(View.LAYER_TYPE_SOFTWARE), null});
            DebugLog.logDebug("Software rendering enabled.");
        } catch (Exception e) {
            DebugLog.logError("Can't enable software rendering", e);
        }
    }

    /**
     * All parameters go through a SignedUrlBuilder set up with secret. Optional values are left
     * out rather than sent empty: the price pair only when both amount and currency are non-empty;
     * display_string, msisdn and sku only when non-empty; and mnc and mcc only when positive.
     */
    private static String buildWidgetUrl(Context context, String serviceId, String secret, String userId, String productName, String sku, double priceMultiplier, String paymentCode, String priceAmount, String priceCurrency, String displayString, int fetchErrorCode) {
        SignedUrlBuilder signedUrlBuilder = new SignedUrlBuilder();
        signedUrlBuilder.scheme("https").authority("widget.payments.example").appendEncodedPath("mobile_widget");
        signedUrlBuilder.setSecret(secret);
        signedUrlBuilder.addParam("service_id", serviceId);
        signedUrlBuilder.addParam("user_id", userId);
        if (!TextUtils.isEmpty(priceAmount) && !TextUtils.isEmpty(priceCurrency)) {
            signedUrlBuilder.addParam("tc_price", priceAmount);
            signedUrlBuilder.addParam("tc_currency", priceCurrency);
        }
        signedUrlBuilder.addParam("product_name", productName);
        if (!TextUtils.isEmpty(displayString)) {
            signedUrlBuilder.addParam("display_string", displayString);
        }
        // Locale.ENGLISH keeps a dot as the separator whatever the device locale, so 1.5 becomes
        // "1.50" and 2 becomes "2.00".
        signedUrlBuilder.addParam("multiplier", String.format(Locale.ENGLISH, "%.2f", priceMultiplier));
        signedUrlBuilder.addParam("payment_code", paymentCode);
        signedUrlBuilder.addParam("inapp", getDeviceType(fetchErrorCode));
        OperatorInfo operator = DeviceInfo.getOperatorInfo(context);
        if (operator.mnc > 0) {
            signedUrlBuilder.addParam("mnc", Integer.toString(operator.mnc));
        }
        if (operator.mcc > 0) {
            signedUrlBuilder.addParam("mcc", Integer.toString(operator.mcc));
        }
        String phoneNumber = DeviceInfo.getPhoneNumber(context);
        if (!TextUtils.isEmpty(phoneNumber)) {
            signedUrlBuilder.addParam("msisdn", phoneNumber);
        }
        signedUrlBuilder.addParam("android", "9.0.31");
        if (!TextUtils.isEmpty(sku)) {
            signedUrlBuilder.addParam("sku", sku);
        }
        return signedUrlBuilder.build().toString();
    }

    /**
     * Maps the fetch error code to the inapp value: 5, 6, 7, 31, 32, 51 and 72 give
     * "not_supported"; -73, -71, -7 and 0 give "tablet"; any other code, for example -72 or 2,
     * gives "unknown".
     */
    public static String getDeviceType(int fetchErrorCode) {
        String str = "unknown";

        switch (fetchErrorCode) {
            case 5:
            case 6:
            case 7:
            case 31:
            case 32:
            case 51:
            case 72:
                str = "not_supported";
                break;

            // -73, -71 and -7 are the codes PaymentManager produces for an unregistered device, a
            // SIM that is missing or not ready, and an undetected mcc/mnc.
            case -73:
            case -71:
            case -7:
            case 0:
                str = "tablet";
                break;
        }
        return str;
    }

    /**
     * Bridge object the widget page calls. Database and statistics work in its callbacks runs on
     * the calling thread, while dialog and view changes are posted with runOnUiThread.
     */
    public static class ObbeliaAndroid {

        private final ObbeliaActivity activity;
        private final WebView webView;
        private final Message message;
        private final PaymentService service;

        public ObbeliaAndroid(ObbeliaActivity obbeliaActivity, PaymentService paymentService, Message message, WebView webView) {
            activity = obbeliaActivity;
            service = paymentService;
            this.message = message;
            this.webView = webView;
        }

        @JavascriptInterface
        public void onSuccess(String requestId, String creditAmount, String priceAmount, String priceCurrency, String creditName) {
            DebugLog.logDebug("ObbeliaAndroid.onSuccess");
            HashMap params = new HashMap();
            params.put("price", priceAmount);
            params.put("currency", priceCurrency);
            Statistics.logEventWithParams("Widget payment succesful", params);
            DebugLog.logDebug("\tid: " + requestId);
            DebugLog.logDebug("\tamount: " + creditAmount);
            DebugLog.logDebug("\tprice: " + priceAmount);
            DebugLog.logDebug("\tcurrency: " + priceCurrency);
            DebugLog.logDebug("\tcredit_name: " + creditName);
            // Credit fields are copied only for a real credit sale: creditName must be non-empty
            // and not the JavaScript text "undefined", and creditAmount must not be "1". With
            // "gems" and "50", the service switches to virtual credit sales and price 0 gets the
            // label; with amount "1", only price and currency are stored.
            if (!TextUtils.isEmpty(creditName) && !"undefined".equals(creditName) && !"1".equals(creditAmount)) {
                service.setVirtualCreditSales(true);
                service.getPrice(0).setCreditLabel(creditName);
                message.setCreditName(creditName);
                message.setCreditAmount(creditAmount);
            }
            message.setPriceCurrency(priceCurrency);
            message.setPriceAmount(priceAmount);
            // Status 2 is the same value that PendingPaymentStore.markConfirmed writes.
            message.setBillingStatus(2);
            PaymentDatabase paymentDatabase = PaymentDatabase.getInstance(activity.getApplicationContext());
            SQLiteDatabase db = paymentDatabase.getDatabase();
            message.save(db);
            paymentDatabase.closeDatabase();
            message.broadcastCurrentStatus(activity);
            // the page calls the bridge on the WebView's own thread
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Dialog 13 is removed before the activity is told of the payment, and the
                    // WebView is torn down only after that.
                    activity.removeDialog(13);
                    activity.onPaymentProcessed(message);
                    tearDown();
                }
            });
        }

        @JavascriptInterface
        public void onFailed() {
            DebugLog.logDebug("ObbeliaAndroid.onFailed");
            Statistics.logEvent("Widget payment failed");
            closeOnUiThread();
        }

        /**
         * Returns false and sends nothing for a null or empty number, a null text, a missing
         * SEND_SMS permission, or when mcc and mnc are both 0; an empty text is allowed. true
         * means the message was handed to SmsSender, not that it was delivered.
         */
        @JavascriptInterface
        public boolean sendSms(String number, String text) {
            DebugLog.logDebug("ObbeliaAndroid.sendSms");
            if (number == null || text == null || number.length() == 0) {
                ObbeliaLog.error("Required parameters are empty");
                return false;
            }
            if (activity.checkCallingOrSelfPermission("android.permission.SEND_SMS") != PackageManager.PERMISSION_GRANTED) {
                ObbeliaLog.error("Required permission \"android.permission.SEND_SMS\" is NOT granted.");
                return false;
            }
            OperatorInfo operator = DeviceInfo.getOperatorInfo(activity);
            if (operator.mcc == 0 && operator.mnc == 0) {
                ObbeliaLog.warn("Cannot send SMS. No mcc/mnc");
                return false;
            }
            SmsSender.sendSms(number, text, null, null);
            return true;
        }

        @JavascriptInterface
        public void onClose() {
            DebugLog.logDebug("ObbeliaAndroid.onClose");
            closeOnUiThread();
        }

        /**
         * Shared by onFailed and onClose: on the UI thread it removes dialog 13, detaches the
         * WebView, then calls activity.cancel(false).
         */
        private void closeOnUiThread() {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.removeDialog(13);
                    tearDown();
                    activity.cancel(false);
                }
            });
        }

        /**
         * Stops any page load and drops both clients, so no further page events reach the
         * activity. The JavaScript interface stays registered.
         */
        private void tearDown() {
            ObbeliaLog.debug("Widget downing tear.");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
        }

    }
}
