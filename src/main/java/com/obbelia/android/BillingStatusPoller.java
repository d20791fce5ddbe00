package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.obbelia.android.lib.model.Message;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Asks the server for the billing status of a payment, applies it to the message and saves it.
 */
public class BillingStatusPoller extends BasePoller {
    private static final int PAUSE_MILLIS = 2000;
    // enough attempts to cover the default payment timeout of three minutes
    private static final int DEFAULT_ATTEMPTS = 90;

    private final SQLiteDatabase database;
    private boolean finalStatusAbort;
    private String paymentCode;
    private String status;

    public BillingStatusPoller(Context context, SQLiteDatabase database) {
        super(context);
        this.database = database;
    }

    /**
     * When set, polling also stops as soon as the message became final by another path, or the
     * thread is interrupted.
     */
    public void setFinalStatusAbort(boolean abort) {
        this.finalStatusAbort = abort;
    }

    public void startPolling(Message message, BillingStatusListener listener) {
        startPolling(message, listener, true, DEFAULT_ATTEMPTS);
    }

    public void startPolling(Message message, BillingStatusListener listener, boolean blocking, int attempts) {
        startPolling(message, listener, blocking, attempts, false);
    }

    /**
     * Blocking runs on the caller's thread; otherwise a thread polls and the listener is called on
     * the main thread. The listener hears of a final status only, unless reportAlways is set.
     */
    public void startPolling(final Message message, final BillingStatusListener listener, boolean blocking,
                             final int attempts, final boolean reportAlways) {
        if (blocking) {
            if ((pollStatus(message, attempts) || reportAlways) && listener != null) {
                listener.onStatus(message);
            }
            return;
        }
        new Thread() {
            @Override
            public void run() {
                if ((pollStatus(message, attempts) || reportAlways) && listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStatus(message);
                        }
                    });
                }
            }
        }.start();
    }

    private boolean pollStatus(Message message, int attempts) {
        for (int i = 0; i < attempts; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(PAUSE_MILLIS);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (finalStatusAbort && (isFinal(message) || Thread.currentThread().isInterrupted())) {
                break;
            }
            paymentCode = message.getRequestId();
            status = null;
            String url = String.format("%s/%s/%s/%s/%s/%s.xml", "https://a.payments.example/api",
                    "in-app-payments/status", message.getServiceId(), message.getUserId(), paymentCode,
                    joinAndEncode(message.getServiceId(), message.getUserId(), paymentCode, message.getAppId()));
            execute(new HttpRequest(url, null, 1, 20000, 0));
            if (status != null) {
                synchronized (message) {
                    if (message.applyStatusText(status)) {
                        message.save(database);
                    }
                }
                if (!"NOTCONFIRMED".equalsIgnoreCase(status)) {
                    break;
                }
            }
        }
        return isFinal(message);
    }

    private static boolean isFinal(Message message) {
        return message.getBillingStatus() == 2 || message.getBillingStatus() == 3;
    }

    @Override
    protected void onResponse(HttpResult httpResponse) throws IOException {
        if (httpResponse.statusCode != 200 || httpResponse.stream == null) {
            throw new IOException("Status request failed: " + httpResponse.statusCode);
        }
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(httpResponse.stream, null);
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("payment")
                        && paymentCode != null && paymentCode.equals(xpp.getAttributeValue(null, "payment_code"))) {
                    status = xpp.getAttributeValue(null, "status");
                    return;
                }
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e.getMessage());
        } finally {
            httpResponse.stream.close();
        }
    }
}
