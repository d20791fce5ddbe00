package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.PaymentDatabase;

import java.util.Map;

public interface PaymentProcessor {

    void attach(Context context, PaymentDatabase database);

    void setService(PaymentService service);

    void setListener(PaymentResultListener listener);

    void startPayment(Message message, Map map);

    void shutdown();

    void queueAction(Action action);

    void putParam(String name, String value);
}
