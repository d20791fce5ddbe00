package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.PaymentDatabase;

import java.util.Map;

public interface PaymentRequester {

    void attach(Context context, PaymentDatabase paymentdatabase);

    void setService(PaymentService paymentservice);

    void setListener(PaymentResultListener paymentresultlistener);

    void startPayment(Message message, Map map);

    void shutdown();

    void queueAction(PaymentSession paymentSession);

    void putParam(String s, String s1);
}
