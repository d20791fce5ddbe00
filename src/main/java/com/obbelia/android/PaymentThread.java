/*
 * Runs one HttpAction on a background thread and reports the outcome by posting to the service's
 * handler, so listener callbacks run on the handler's thread rather than on this one.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.HttpAction;
import com.obbelia.android.lib.model.Message;

class PaymentThread extends Thread {

	final ObbeliaService service;
	final Message message;
	final HttpAction action;
	final int requestId;

	PaymentThread(ObbeliaService service, Message message, HttpAction action, int requestId) {
		this.service = service;
		this.message = message;
		this.action = action;
		this.requestId = requestId;
	}

	/**
	 * Executes action and catches ObbeliaException. Posts the result through the service handler.
	 */
	@Override
	public void run() {
		try {
			// With no message the action is skipped, but a success is still posted.
			if (message != null) {
				action.execute(service.paymentService, message, service.callParams, service.listener);
			}
			service.handler.post(new SuccessHandler(this));
		}
		catch (ObbeliaException e) {
			// Only ObbeliaException reaches FailureHandler.
			service.handler.post(new FailureHandler(this, e));
		}
	}
}
