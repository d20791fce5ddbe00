package com.obbelia.android.lib.model;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obbelia.android.DeviceInfo;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.Log2;
import com.obbelia.android.OperatorInfo;
import com.obbelia.android.PaymentDatabase;
import com.obbelia.android.SmsSender;
import com.obbelia.android.Statistics;

import java.util.HashMap;

public class Widget$ObbeliaAndroid {

    private final ObbeliaActivity activity;
    private final WebView webView;
    private final Message widget;
    private final PaymentService session;

    public Widget$ObbeliaAndroid(ObbeliaActivity obbeliaActivity, PaymentService paymentService, Message message, WebView webView) {
        activity = obbeliaActivity;
        session = paymentService;
        widget = message;
        this.webView = webView;
    }

    @JavascriptInterface
    public void onSuccess(String s, String s1, String s2, String s3, String s4) {
        Log2.logDebug("ObbeliaAndroid.onSuccess");
        HashMap hashmap = new HashMap();
        hashmap.put("price", s2);
        hashmap.put("currency", s3);
        Statistics.logEventWithParams("Widget payment succesful", hashmap);
        Log2.logDebug("\tid: " + s);
        Log2.logDebug("\tamount: " + s1);
        Log2.logDebug("\tprice: " + s2);
        Log2.logDebug("\tcurrency: " + s3);
        Log2.logDebug("\tcredit_name: " + s4);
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
        paymentdatabase.closeDatabase2();
        widget.broadcastCurrentStatus(activity);
        activity.removeDialog(13);
        activity.onPaymentProcessed(widget);
        tearDown();
    }

    @JavascriptInterface
    public void onFailed() {
        Log2.logDebug("ObbeliaAndroid.onFailed");
        Statistics.logEvent("Widget payment failed");
        activity.removeDialog(13);
        tearDown();
        activity.cancel(false);
    }

    @JavascriptInterface
    public boolean sendSms(String s, String s1) {
        Log2.logDebug("ObbeliaAndroid.sendSms");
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
        Log2.logDebug("ObbeliaAndroid.onClose");
        activity.removeDialog(13);
        tearDown();
        activity.cancel(false);
    }

    private void tearDown() {
        ObbeliaLog.debug("Widget downing tear.");
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
    }

}
