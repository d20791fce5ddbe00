/*
 * Fetches the payment history for a service, user and Android id from a signed URL, and saves to
 * the local database each returned payment not already stored as paid. poll builds the request,
 * and onResponse compares the parsed list with Message.findPaidMessages by request id.
 */
package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obbelia.android.lib.model.Message;

import java.io.IOException;
import java.util.List;

public class PaymentHistoryPoller extends BasePoller {
    private SQLiteDatabase database;
    private String userId;
    private String serviceId;
    private String apiKey;
    private String androidId;

    public PaymentHistoryPoller(Context context, String serviceId, String apiKey,
                                String userId, String androidId, SQLiteDatabase database) {
        super(context);

        this.serviceId = serviceId;
        this.apiKey = apiKey;
        this.userId = userId;
        this.androidId = androidId;
        this.database = database;
    }

    public void poll(int connectTimeout) {
        SignedUrlBuilder builder = new SignedUrlBuilder();

        builder.scheme("https").authority("api.payments.example").appendEncodedPath("api/in-app-payments/history.xml");
        builder.addParam("service_id", serviceId);
        builder.addParam("user_id", userId);
        builder.addParam("android_id", androidId);
        // The API key is set as the builder's signing secret.
        builder.setSecret(apiKey);

        // One retry, no parameter map, the caller's connect timeout and a read timeout of 0.
        execute(new HttpRequest(builder.build().toString(), null, 1, connectTimeout, 0));
    }

    @Override
    protected void onResponse(HttpResult httpResponse) throws IOException {
        super.onResponse(httpResponse);
        if (httpResponse.statusCode == 200) {
            List<Message> paidMessages = Message.findPaidMessages(database);
            List<Message> messages = new PaymentListParser().parse(httpResponse.stream);

            // For example, with paid ids A and B and a reply listing B and C, only C is saved.
            for (Message message : messages) {
                if (!containsPayment(paidMessages, message)) {
                    DebugLog.logDebug("Added: " + message.getRequestId());
                    message.save(database);
                }
            }
        } else {
            // Any non-200 status, including -1 for an error result, is only logged.
            DebugLog.logError("Can't poll payment history", httpResponse.error);
        }
    }

    private boolean containsPayment(List<Message> paidMessages, Message message) {
        for (Message paidMessage : paidMessages) {
            // TextUtils.equals also counts two null request ids as equal.
            if (TextUtils.equals(paidMessage.getRequestId(), message.getRequestId())) {
                return true;
            }
        }

        return false;
    }
}
