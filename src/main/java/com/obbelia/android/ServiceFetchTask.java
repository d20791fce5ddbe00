package com.obbelia.android;

import android.text.TextUtils;

class ServiceFetchTask implements Runnable {		
	final ObbeliaServiceConnection connection;
	
	ServiceFetchTask(ObbeliaServiceConnection connection) {
		this.connection = connection;
	}
	
	@Override
	public void run() {			
		// check if things are initiated in correct order
		if (connection.activity.serviceFetcher == null) {
			ObbeliaLog.debug("ServiceFetcher is null, creating one");
			// Creates the fetcher if it is missing. If preparation fails, the activity is finished
			// with an error.
			if (!connection.activity.prepareServiceConfig()) {
				connection.activity.finishWithError();
				return;
			}
		}
		// use the cached payment if possible, otherwise start fetching on the UI thread
		if (connection.activity.productType == 1
				&& !TextUtils.isEmpty(connection.activity.productName)
				&& connection.activity.obbeliaService
						.tryCachedPayment(connection.activity.productName,
								connection.activity.serviceId,
								connection.activity.sku)) {			
			connection.activity.fetching = false;
		} else {
			connection.activity.runOnUiThread(new ServiceFetchUiTask(this));
		}					
	}
}
