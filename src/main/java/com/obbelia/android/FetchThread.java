/*
 * Runs one service fetch off the calling thread, waits up to the timeout for FetchCallback to fill
 * a shared ResultHolder, then reports the code and the service id to the listener.
 */
package com.obbelia.android;

import android.content.Context;

import com.obbelia.android.lib.model.ServiceFetcher;
import com.obbelia.android.lib.model.ServiceRequester;

final class FetchThread extends Thread {
	final Context context;
	final String serviceId;
	final String appSecret;
	final int timeoutMillis;
	final FetchListener listener;

	FetchThread(Context context, String serviceId, String appSecret,
			int timeoutMillis, FetchListener listener) {
		super();
		this.context = context;
		this.serviceId = serviceId;
		this.appSecret = appSecret;
		this.timeoutMillis = timeoutMillis;
		this.listener = listener;
	}

	@Override
	public void run() {
		ResultHolder holder = new ResultHolder();

		// retrieve operator info before fetching
		OperatorInfo info = DeviceInfo.getOperatorInfo(context);

		ServiceFetcher requester = new ServiceRequester();
		requester.setCallback(new FetchCallback(this, holder));

		requester.fetch(context, serviceId, appSecret);
		synchronized (holder) {
			try {
				// Returns on notify or after timeoutMillis; the result is read only after the
				// wait, so a timeout leaves it at 0.
				holder.wait(timeoutMillis);
			} catch (InterruptedException e) {
				ObbeliaLog.debug("Timed out");
			}
		}
		FetchResult result = new FetchResult();
		result.status = holder.result;
		result.serviceId = serviceId;
		// The listener is invoked on this background thread.
		listener.onResult(result);
	}
}
