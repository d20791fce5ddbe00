/*
 * Runnable posted by PaymentThread when an action fails; it reports the error first and then a
 * payment result with a null message.
 */
package com.obbelia.android;

class FailureHandler implements Runnable {

	final PaymentThread task;
	final ObbeliaException error;

	FailureHandler(PaymentThread task, ObbeliaException error) {
		this.task = task;
		this.error = error;
	}

	@Override
	public void run() {
		if (task.service.listener != null) {
			// activeRequestId is cleared only while it still matches, so a newer request stays
			// active. With no listener, nothing is cleared.
			if (task.requestId == task.service.activeRequestId) {
				task.service.activeRequestId = 0;
			}
			task.service.listener.onServiceError(error);
			task.service.listener.onPaymentResult(task.action, null, task.requestId);
		}
	}
}
