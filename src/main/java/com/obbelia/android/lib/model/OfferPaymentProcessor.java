/*
 * Runs an offer payment: attach supplies the context and database, setService and setListener
 * supply the service and result listener, and startPayment hands the message to a new
 * OfferPaymentThread that reads them through this object's fields. These setters need to run
 * before startPayment.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.DebugLog;
import com.obbelia.android.PaymentDatabase;

import java.util.Map;

public class OfferPaymentProcessor implements PaymentProcessor {

    PaymentService service;

    Context context;

    protected SQLiteDatabase database;

    PaymentResultListener callback;

    private PaymentDatabase dbHelper;

    @Override
    public final void attach(Context context, PaymentDatabase db) {

        this.context = context;

        this.dbHelper = db;

        // An open database is kept across repeated attach calls and is fetched from the helper
        // only when none is held or it reports closed.
        if (database == null || !database.isOpen()) {
            database = db.getDatabase();
        }
    }

    @Override
    public final void setService(PaymentService service) {
        DebugLog.logDebug("BasePaymentProcessor.setService " + (service==null?null:service.getServiceId()));
        this.service = service;
    }

    @Override
    public final void shutdown() {
        dbHelper.closeDatabase();
        context = null;
    }

    @Override
    public void setListener(PaymentResultListener listener) {
        callback = listener;
    }

    /**
     * Returns at once; the params map is not used and all work runs on the new thread.
     */
    @Override
    public void startPayment(Message message, Map params) {
        new OfferPaymentThread(this, message).start();
    }

    @Override
    public void queueAction(Action action) {
    }

    @Override
    public void putParam(String name, String value) {
        DebugLog.logWarning("GetJarOfferProcessor.addParam : not yet impemented");
    }

}
