package com.obbelia.android;

import com.obbelia.android.lib.model.HttpAction;
import com.obbelia.android.lib.model.Message;

class PaymentThread extends Thread {

	final ObbeliaService service;
	final Message request;
	final HttpAction processor;
	final int requestId;

	PaymentThread(ObbeliaService service, Message request, HttpAction processor, int requestId) {
		this.service = service;
		this.request = request;
		this.processor = processor;
		this.requestId = requestId;
	}

	/**
	 * Executes processor and catches ObbeliaException. Posts the result through the service handler.
	 */
	@Override
	public void run() {
		try {
			if (request != null) {
				processor.execute(service.paymentService, request, service.callParams, service.listener);
			}
			service.handler.post(new SuccessHandler(this));
		}
		catch (ObbeliaException e) {
			service.handler.post(new FailureHandler(this, e));
		}
	}
}
