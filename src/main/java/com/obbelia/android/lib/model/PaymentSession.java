package com.obbelia.android.lib.model;

import android.os.Bundle;

import java.util.Map;

public interface PaymentSession {

    void startPayment(PaymentService paymentservice, Message message, Map map, PaymentResultListener paymentresultlistener);

    Bundle getBundle();

    void setPattern(SmsPattern smspattern);

    String getName();
}
