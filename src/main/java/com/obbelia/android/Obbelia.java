package com.obbelia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obbelia.android.lib.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry points of the SDK for the app and the engine plug-ins.
 */
public final class Obbelia {

    private Obbelia() {
    }

    public static void setLoggingEnabled(boolean enabled) {
        ObbeliaLog.setEnabled(enabled);
    }

    /**
     * Payment status broadcasts are sent, with this receiver permission, once it is set.
     */
    public static void enablePaymentBroadcast(Context context, String permission) {
        EditorCommitter.applyEditor(context.getSharedPreferences("com.obbelia.android.PREFS", 0).edit()
                .putString("broadcast_permission", permission));
    }

    public static boolean isPaymentBroadcastEnabled(Context context) {
        return !TextUtils.isEmpty(context.getSharedPreferences("com.obbelia.android.PREFS", 0)
                .getString("broadcast_permission", null));
    }

    /**
     * Blocking: the stored status of a non-consumable product, asking the server when it is not
     * confirmed here; 0 when there is no payment.
     */
    public static int getNonConsumablePaymentStatus(Context context, String serviceId, String appSecret, String productName) {
        PaymentDatabase paymentDatabase = PaymentDatabase.getInstance(context.getApplicationContext());
        SQLiteDatabase db = paymentDatabase.getDatabase();
        try {
            Message message = Message.findByProduct(db, serviceId, productName);
            if (message == null || message.getBillingStatus() != 2) {
                new PaymentConfirmationPoller(context, db).checkPayment(serviceId, appSecret, productName);
                message = Message.findByProduct(db, serviceId, productName);
            }
            return message != null ? message.getBillingStatus() : 0;
        } finally {
            paymentDatabase.closeDatabase();
        }
    }

    /**
     * Blocking: merges the server's purchase history into the local payments and returns the paid
     * ones.
     */
    public static List<PaymentResponse> getPurchaseHistory(Context context, int connectTimeout) {
        String serviceId = null;
        String appSecret = null;
        if (context instanceof ObbeliaActivity) {
            serviceId = ((ObbeliaActivity) context).serviceId;
            appSecret = ((ObbeliaActivity) context).appSecret;
        } else {
            ServiceProperties properties = ServiceProperties.loadServiceProperties();
            if (properties != null) {
                serviceId = properties.serviceId;
                appSecret = properties.appSecret;
            }
        }
        List<PaymentResponse> result = new ArrayList<PaymentResponse>();
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
            return result;
        }
        PaymentDatabase paymentDatabase = PaymentDatabase.getInstance(context.getApplicationContext());
        SQLiteDatabase db = paymentDatabase.getDatabase();
        try {
            new PaymentHistoryPoller(context, serviceId, appSecret, DeviceInfo.getSubscriberIdOrDeviceId(context),
                    DeviceInfo.getDeviceId(context), db).poll(connectTimeout);
            for (Object message : Message.findPaidMessages(db)) {
                result.add(((Message) message).toPaymentResponse());
            }
        } finally {
            paymentDatabase.closeDatabase();
        }
        return result;
    }
}
