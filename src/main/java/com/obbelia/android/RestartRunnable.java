/*
 * Runnable that calls finalizePayment on the owning activity, so that step can be posted to run
 * later.
 */
package com.obbelia.android;

class RestartRunnable implements Runnable {

	final ObbeliaActivity activity;

	RestartRunnable(ObbeliaActivity activity) {
		  this.activity = activity;
	  }

	@Override
	public void run() {
		activity.finalizePayment();
	}

}
