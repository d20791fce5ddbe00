/*
 * Runnable that calls logPaymentAccepted on the owning activity, so that call can be posted or
 * scheduled.
 */
package com.obbelia.android;

class ActivityUpdateRunnable implements Runnable {

	final ObbeliaActivity activity;

	ActivityUpdateRunnable(ObbeliaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.logPaymentAccepted();
	}

}
