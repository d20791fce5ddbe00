package com.obbelia.android;

import com.obbelia.android.lib.model.PaymentSession;

public interface PaymentFormModel extends PaymentSession {
}
