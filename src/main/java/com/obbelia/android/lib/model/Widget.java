package com.obbelia.android.lib.model;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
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

    public static boolean enabled = false;

    public static Dialog createWidgetDialog(Context context, Message message, String secret, String signature, String currentCurreny, String priceFormat, String displayString, double multiplier, int inappType) {
        Statistics.logEvent("Starting to load widget");
        Statistics.addParameter("widget", "true");

        Dialog dialog = new Dialog(context);

        Window window = dialog.getWindow();
        window.requestFeature(1);
        BitmapDrawable bitmapdrawable = new BitmapDrawable(Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        window.setBackgroundDrawable(bitmapdrawable);
        WebView webView = new WebView(context);
        WebSettings websettings = webView.getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setJavaScriptCanOpenWindowsAutomatically(true);
        enableDomStorage(webView);
        webView.setBackgroundColor(0);
        webView.setId(1);
        webView.setPadding(0, 0, 0, 0);
        webView.setFocusable(true);
        webView.setOnTouchListener(new TouchFocusListener());

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.addView(webView, new android.view.ViewGroup.LayoutParams(-2, -2));
        dialog.setContentView(linearLayout, new android.view.ViewGroup.LayoutParams(-2, -2));
        linearLayout.setMinimumHeight(180);
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            window.setFlags(16777216, 16777216);
            enableSoftwareRendering((View) webView);
        }
        String s = BasePoller.serverUrl(buildWidgetUrl(context,
                message.getServiceId(),
                secret,
                message.getUserId(),
                message.getProduct(),
                signature,
                multiplier,
                message.getRequestId(),
                currentCurreny,
                priceFormat,
                displayString,
                inappType));
        DebugLog.logDebug(s);
        webView.loadUrl(s);
        return dialog;
    }

    public static void attachWidget(Dialog dialog, Message message, ObbeliaActivity obbeliaActivity, PaymentService paymentService) {
        PaymentWidgetState widgetState = new PaymentWidgetState();
        WebView widget = (WebView) dialog.findViewById(1);
        widgetState.widgetListener = new ObbeliaAndroid(obbeliaActivity, paymentService, message, widget);
        widget.requestFocus();
        widget.addJavascriptInterface(widgetState.widgetListener, "ObbeliaAndroid");
        dialog.setOnCancelListener(new DialogCancelListener(widgetState, obbeliaActivity, message));
        widget.setWebChromeClient(new JsDialogChromeClient());
        widget.setWebViewClient(new PaymentWebViewClient(obbeliaActivity));
    }

    public static PaymentService createService(String s, String s1) {
        PaymentService paymentService = new PaymentService(s, s1);
        paymentService.setDcbMode(3);
        return paymentService;
    }

    // looked up reflectively so the code also runs on API levels without this setter
    private static void enableDomStorage(WebView webView) {
        try {
            Method method = android.webkit.WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
            method.invoke(webView.getSettings(), new Object[]{Boolean.valueOf(true)});
            DebugLog.logDebug("Dom storage enabled");
        } catch (Exception e) {
            DebugLog.logError("Can't enable DOM storage.", e);
        }
    }

    // layer type 1 is LAYER_TYPE_SOFTWARE
    private static void enableSoftwareRendering(View view) {
        try {
            Method method = android.view.View.class.getMethod("setLayerType", new Class[]{Integer.TYPE, android.graphics.Paint.class});
            method.invoke(view, new Object[]{Integer.valueOf(1), null});
            DebugLog.logDebug("Software rendering enabled.");
        } catch (Exception e) {
            DebugLog.logError("Can't enable software rendering", e);
        }
    }

    private static String buildWidgetUrl(Context context, String serviceId, String secret, String userId, String productName, String sku, double priceMultiplier, String paymentCode, String currentCurreny, String priceFormat, String displayString, int i) {
        SignedUrlBuilder signedUrlBuilder = new SignedUrlBuilder();
        signedUrlBuilder.scheme("https").authority("widget.payments.example").appendEncodedPath("mobile_widget");
        signedUrlBuilder.setSecret(secret);
        signedUrlBuilder.addParam("service_id", serviceId);
        signedUrlBuilder.addParam("user_id", userId);
        if (!TextUtils.isEmpty(currentCurreny) && !TextUtils.isEmpty(priceFormat)) {
            signedUrlBuilder.addParam("tc_price", currentCurreny);
            signedUrlBuilder.addParam("tc_currency", priceFormat);
        }
        signedUrlBuilder.addParam("product_name", productName);
        if (!TextUtils.isEmpty(displayString)) {
            signedUrlBuilder.addParam("display_string", displayString);
        }
        signedUrlBuilder.addParam("multiplier", String.format(Locale.ENGLISH, "%.2f", priceMultiplier));
        signedUrlBuilder.addParam("payment_code", paymentCode);
        signedUrlBuilder.addParam("inapp", getDeviceType(i));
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

    public static String getDeviceType(int i) {
        String str = "unknown";

        switch (i) {
            case 5:
            case 6:
            case 7:
            case 31:
            case 32:
            case 51:
            case 72:
                str = "not_supported";
                break;

            case -73:
            case -71:
            case -7:
            case 0:
                str = "tablet";
                break;
        }
        return str;
    }

    public static class ObbeliaAndroid {

        private final ObbeliaActivity activity;
        private final WebView webView;
        private final Message widget;
        private final PaymentService session;

        public ObbeliaAndroid(ObbeliaActivity obbeliaActivity, PaymentService paymentService, Message message, WebView webView) {
            activity = obbeliaActivity;
            session = paymentService;
            widget = message;
            this.webView = webView;
        }

        @JavascriptInterface
        public void onSuccess(String s, String s1, String s2, String s3, String s4) {
            DebugLog.logDebug("ObbeliaAndroid.onSuccess");
            HashMap hashmap = new HashMap();
            hashmap.put("price", s2);
            hashmap.put("currency", s3);
            Statistics.logEventWithParams("Widget payment succesful", hashmap);
            DebugLog.logDebug("\tid: " + s);
            DebugLog.logDebug("\tamount: " + s1);
            DebugLog.logDebug("\tprice: " + s2);
            DebugLog.logDebug("\tcurrency: " + s3);
            DebugLog.logDebug("\tcredit_name: " + s4);
            if (!TextUtils.isEmpty(s4) && !"undefined".equals(s4) && !"1".equals(s1)) {
                session.setVirtualCreditSales(true);
                session.getPrice(0).setCreditLabel(s4);
                widget.setCreditName(s4);
                widget.setCreditAmount(s1);
            }
            widget.setPriceCurrency(s3);
            widget.setPriceAmount(s2);
            widget.setBillingStatus(2);
            PaymentDatabase paymentdatabase = PaymentDatabase.getInstance(activity.getApplicationContext());
            SQLiteDatabase sqlitedatabase = paymentdatabase.getDatabase();
            widget.save(sqlitedatabase);
            paymentdatabase.closeDatabase();
            widget.broadcastCurrentStatus(activity);
            // the page calls the bridge on the WebView's own thread
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.removeDialog(13);
                    activity.onPaymentProcessed(widget);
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

        @JavascriptInterface
        public boolean sendSms(String s, String s1) {
            DebugLog.logDebug("ObbeliaAndroid.sendSms");
            if (s == null || s1 == null || s.length() == 0) {
                ObbeliaLog.error(String.format("Required parameters are empty"));
                return false;
            }
            if (activity.checkCallingOrSelfPermission("android.permission.SEND_SMS") != 0) {
                ObbeliaLog.error(String.format("Required permission \"android.permission.SEND_SMS\" is NOT granted."));
                return false;
            }
            OperatorInfo operatorinfo = DeviceInfo.getOperatorInfo(activity);
            if (operatorinfo.mcc == 0 && operatorinfo.mnc == 0) {
                ObbeliaLog.warn(String.format("Cannot send SMS. No mcc/mnc"));
                return false;
            }
            SmsSender.sendSms(s, s1, null, null);
            return true;
        }

        @JavascriptInterface
        public void onClose() {
            DebugLog.logDebug("ObbeliaAndroid.onClose");
            closeOnUiThread();
        }

        private void closeOnUiThread() {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.removeDialog(13);
                    tearDown();
                    activity.cancel(false);
                }
            });
        }

        private void tearDown() {
            ObbeliaLog.debug("Widget downing tear.");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
        }

    }
}
