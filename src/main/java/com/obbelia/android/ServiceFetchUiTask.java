/*
 * Starts the service fetch on the UI thread, then logs a fetch-started event with the analytics
 * map plus the network's mcc and mnc.
 */
package com.obbelia.android;

import java.util.Map;

class ServiceFetchUiTask implements Runnable {
	final ServiceFetchTask task; 
	
	ServiceFetchUiTask(ServiceFetchTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// A null fetcher here ends the activity with an error instead of fetching.
		if (task.connection.activity.serviceFetcher == null) {
			ObbeliaLog.warn("ServiceFetcher seems to be null in onServiceConnected(), Activity probably lost, aborting ..");
			task.connection.activity.finishWithError();
		} else {
			// Set before fetch so that a reconnect in the meantime does not start another
			// fetch.
			task.connection.activity.fetching = true;
			task.connection.activity.serviceFetcher.fetch(task.connection.activity, task.connection.activity.serviceId, task.connection.activity.appSecret);
			
			// log event
			Map<String, String> parameters = task.connection.activity.buildAnalyticsMap();
			// adding network info
			OperatorInfo info = DeviceInfo.getOperatorInfo(task.connection.activity);			
			// The analytics map is extended with the operator's mcc and mnc as decimal strings
			// before the event is logged.
			parameters.put("mcc", Integer.toString(info.mcc));
			parameters.put("mnc", Integer.toString(info.mnc));
			
			Statistics.logEventWithParams("Fetching started", parameters);
			Statistics.addParameter("service id", task.connection.activity.serviceId);
		}
	}		
}
