/*
 * Starts a FetchThread for a request.
 */
package com.obbelia.android;

import android.content.Context;

public class FetchLauncher {
	public FetchLauncher() {
		super();
	}

	public static void start(Context context, FetchRequest request,
			FetchListener listener) {
		String serviceId = request.serviceId;
		String appSecret = request.appSecret;
		int timeout = request.timeoutMillis;
		// Object.wait(0) would wait without limit, so a timeout of 0 or 500 becomes 1000.
		if (timeout <= 1000) {
			timeout = 1000;
		}

		// fetching is done in another thread
		new FetchThread(context, serviceId, appSecret, timeout, listener)
				.start();
	}

}
