/*
 * Runnable that delivers a processed payment to the service's listener, as the NonConsumable
 * runnables do, except that its error log includes the payment summary.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.Message;

class PaymentProcessedRunnable implements Runnable {

	final Message payment;
	final ObbeliaService service;

	PaymentProcessedRunnable(ObbeliaService service, Message payment) {
		this.service = service;
		this.payment = payment;
	}

	@Override
	public void run() {
		// The listener is read when run. With none set, the payment is not delivered and only the
		// log line records it.
		if (service.listener != null) {
			service.listener.onPaymentProcessed(payment);
		} else {
			DebugLog.logError("onPaymentProcessed()- listener null, can't pass message: "
					+ payment.getSummary());
		}
	}

}
