/*
 * Runnable that hands a payment to the service's listener when it runs. With no listener set, the
 * payment is not delivered and only an error is logged.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.Message;

class NonConsumableListenerRunnable implements Runnable {

	final Message payment;
	final ObbeliaService service;

	NonConsumableListenerRunnable(ObbeliaService service, Message payment) {
		this.service = service;
		this.payment = payment;
	}

	@Override
	public void run() {
		// The listener is read when run, not at construction, so a listener set or cleared in
		// between takes effect.
		if (service.listener != null) {
            service.listener.onPaymentProcessed(payment);
		} else {
			DebugLog.logError("isProcessedNonConsumablePayment() - listener null, can't pass message");
		}
	}

}
