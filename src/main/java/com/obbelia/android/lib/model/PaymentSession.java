package com.obbelia.android.lib.model;

import android.os.Bundle;

import com.obbelia.android.ObbeliaException;

import java.util.Map;

public interface PaymentSession {

    void execute(PaymentService paymentservice, Message message, Map map, PaymentResultListener paymentresultlistener) throws ObbeliaException;

    Bundle toBundle();

    void onEvent(SmsPattern smspattern);

    String getName();
}
