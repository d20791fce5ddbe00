package com.obbelia.android.lib.model;

import java.io.IOException;

public interface ResultCallback {

    /**
     * Called when the payment service has been obtained.
     *
     * @param result payment service object.
     */
    void onSuccess(PaymentService result);

    /**
     * Called when the payment service can not be obtained.
     *
     * @param ex exception object.
     */
    void onFailure(IOException ex);

}
