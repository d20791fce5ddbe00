package com.obbelia.android.lib.model;

import android.os.Bundle;

import com.obbelia.android.ObbeliaException;

import java.util.Map;

public interface Action {

    void execute(PaymentService service, Message message, Map params, PaymentResultListener listener) throws ObbeliaException;

    Bundle toBundle();

    void onEvent(SmsPattern param);

    String getName();
}
