/*
 * Runnable that delivers a payment request to the listener; if there is none, it releases a thread
 * blocked on the service's inputLock.
 */
package com.obbelia.android;

class InputRequiredNotifier implements Runnable {

	final ObbeliaService service;
	final BasePaymentType request;

	InputRequiredNotifier(ObbeliaService service, BasePaymentType request) {
		this.service = service;
		this.request = request;
	}

	/**
	 * Passes the BasePaymentType object to the service listener, or wakes up the waiting thread if there is no listener.
	 */
	@Override
	public void run() {
		if (service.listener != null) {
			service.listener.onActionDialogReady(request);
		} else {
			DebugLog.logError("onInputRequired() - listener null, can't pass message");
			// notify must be called while holding inputLock's monitor, and it wakes at most one
			// waiting thread.
			synchronized (service.inputLock) {
				service.inputLock.notify();
			}
		}
	}
}
