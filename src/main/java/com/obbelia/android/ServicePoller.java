/*
 * Loads a PaymentService description from the payment server for a service and app secret, then
 * reports it to a ResultCallback. load stores the callback, ids and sku in fields and starts the
 * request; onResponse parses the reply into the result field; onResult chooses success or failure
 * from that field and the response error.
 */
package com.obbelia.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.obbelia.android.lib.model.PaymentService;
import com.obbelia.android.lib.model.ResultCallback;

import java.io.IOException;
import java.util.Locale;

public class ServicePoller extends BasePoller {
    private ResultCallback listener;
    private PaymentService result = null;
    private String appSecret;
    private String serviceId;
    private String sku;
    private boolean useSandbox;

    public ServicePoller(Context context, boolean useSandbox) {
        super(context);
        this.useSandbox = useSandbox;
    }

    public void load(ResultCallback listener, String serviceId, String appSecret, int mcc, int mnc, String sku) {
        this.listener = listener;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        this.sku = sku;
        String id = joinAndEncode(serviceId, appSecret);
        Locale locale = this.context.getResources().getConfiguration().locale;

        // Language is lower-cased and country upper-cased, e.g. en and us give en_US.
        String localeString = locale.getLanguage().toLowerCase() + "_" + locale.getCountry().toUpperCase();
        String networkType = DeviceInfo.getNetworkType(this.context);
        String appVersion = "9.0";
        String brand = Build.BRAND;

        String url;
        // The sku query parameter is added only when an sku is given.
        if (TextUtils.isEmpty(sku)) {
            String template = "%s/%s/%s.%s.xml?mcc=%d&mnc=%d&locale=%s&network_type=%s&ua=a&v=%s&brand=%s";
            url = String.format(template, "https://a.payments.example/api", "services/8", serviceId, id, mcc, mnc, localeString, networkType, appVersion, brand);
        } else {
            String template = "%s/%s/%s.%s.xml?mcc=%d&mnc=%d&locale=%s&network_type=%s&sku=%s&ua=a&v=%s&brand=%s";
            url = String.format(template, "https://a.payments.example/api", "services/8", serviceId, id, mcc, mnc, localeString, networkType, this.sku, appVersion, brand);
        }

        int retries;
        int timeout;
        // Sandbox requests get more retries and a longer connect timeout; the read timeout is 2000
        // either way.
        if (useSandbox) {
            retries = 2;
            timeout = 11000;
        } else {
            retries = 1;
            timeout = 7000;
        }

        poll(new HttpRequest(url, null, retries, timeout, 2000));
    }

    @Override
    protected void onResponse(HttpResult httpResponse) throws IOException {
        super.onResponse(httpResponse);

        // The stream is closed in finally, so it is released even when parsing throws.
        try {
            SmallServiceParser parser = new SmallServiceParser(context, serviceId, appSecret);
            parser.setSku(sku);
            result = parser.parse(httpResponse.stream);
        } finally {
            if (httpResponse.stream != null) {
                httpResponse.stream.close();
            }
        }
    }

    @Override
    protected void onResult(HttpResult httpResponse) {
        try {
            // Success needs a parsed result, no response error and a callback; otherwise onFailure
            // is called with the response error, which is null when the request succeeded but
            // parsing produced no result.
            if (result == null || httpResponse.error != null || listener == null) {
                listener.onFailure(httpResponse.error);
            } else {
                listener.onSuccess(result);
            }
        } catch (Exception e) {
            // Exceptions are reported, then passed to the callback as an IOException whose message
            // is the class name and the original message.
            ObbeliaLog.reportUnhandled(e);

            if (listener != null) {
                listener.onFailure(new IOException(e.getClass().getName() + ": " + e.getMessage()));
            } else {
                DebugLog.logInfo("SmallServicePoller.onPostExecute(Response) : listener is null");
            }
        }
    }
}
