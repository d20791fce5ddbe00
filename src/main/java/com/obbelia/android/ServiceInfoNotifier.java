/*
 * Runnable that hands the listener the offers from paymentService, read when it runs rather than
 * when it is created; nothing happens without a listener.
 */
package com.obbelia.android;

class ServiceInfoNotifier implements Runnable {

	final ObbeliaService service;

	ServiceInfoNotifier(ObbeliaService service) {
		this.service = service;
	}

	@Override
	public void run() {
		if (service.listener != null) {
			service.listener.onOffersFetched(service.paymentService.getOffers());
		}
	}
}
