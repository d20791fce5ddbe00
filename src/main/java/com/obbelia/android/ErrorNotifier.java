/*
 * Runnable that passes one ObbeliaException to the service listener's onServiceError when run; if
 * no listener is set, the error is dropped.
 */
package com.obbelia.android;

class ErrorNotifier implements Runnable {

	final ObbeliaService service;
	final ObbeliaException error;

	ErrorNotifier(ObbeliaService service, ObbeliaException error) {
		this.service = service;
		this.error = error;
	}

	@Override
	public void run() {
		if (service.listener != null) {
			service.listener.onServiceError(error);
		}
	}
}
