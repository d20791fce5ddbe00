/*
 * Runnable that calls the service listener's onOffersFetched with null, or does nothing when no
 * listener is set.
 */
package com.obbelia.android;

class EmptyListNotifier implements Runnable {

	final ObbeliaService service;

	EmptyListNotifier(ObbeliaService service) {
		this.service = service;
	}

	@Override
	public void run() {
		if (service.listener != null) {
			service.listener.onOffersFetched(null);
		}
	}
}
