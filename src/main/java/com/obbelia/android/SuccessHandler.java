/*
 * Runnable posted by PaymentThread after a run with no ObbeliaException; it passes the action, its
 * message and the request id to onPaymentResult.
 */
package com.obbelia.android;

class SuccessHandler implements Runnable {

	final PaymentThread task;

	SuccessHandler(PaymentThread task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (task.service.listener != null) {
			// Only a matching id is cleared, which leaves a newer request active.
			if (task.requestId == task.service.activeRequestId) {
				task.service.activeRequestId = 0;
			}
			task.service.listener.onPaymentResult(task.action, task.message, task.requestId);
		}
	}
}
