package com.obbelia.android.lib.model;

class OfferFetcherRunnable implements Runnable {
	final OfferFetcher fetcher;

	OfferFetcherRunnable(OfferFetcher fetcher) {
		this.fetcher = fetcher;
	}
	@Override
	public void run() {
		fetcher.notifyListener();
	}
}
