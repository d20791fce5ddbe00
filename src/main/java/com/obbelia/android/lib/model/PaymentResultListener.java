/*
 * Callback surface for the payment flow: processed payments, fetched offers, per-request results
 * with their HttpAction, a ready action dialog, and service errors.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.BasePaymentType;
import com.obbelia.android.ObbeliaException;

public interface PaymentResultListener {

    void onPaymentProcessed(Message message);

    void onOffersFetched(Offer offer[]);

    void onPaymentResult(HttpAction action, Message message, int requestId);

    void onActionDialogReady(BasePaymentType basePaymentType);

    void onServiceError(ObbeliaException exception);
}
