/*
 * Thread that, once started, calls the activity's showPurchaseHistory on its own thread.
 */
package com.obbelia.android;

class UpdateThread extends Thread {
	
	final ObbeliaActivity activity;
	
	UpdateThread(ObbeliaActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.showPurchaseHistory();
	}
	
}
