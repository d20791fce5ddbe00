/*
 * Turns the outcome of a service fetch into a code in a shared ResultHolder and wakes the thread
 * waiting on it: 1 for a returned service, 2 for none or for one of the listed error codes.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.PaymentService;
import com.obbelia.android.lib.model.ResultCallback;

import java.io.IOException;

class FetchCallback implements ResultCallback {
	final ResultHolder holder;
	final FetchThread thread;

	FetchCallback(FetchThread thread, ResultHolder holder) {
		this.thread = thread;
		this.holder = holder;
	}

	@Override
	public void onSuccess(PaymentService service) {
		synchronized (holder) {
			// 1 when a service was returned, 2 otherwise
			holder.result = service != null ? 1 : 2;
			holder.notify();
		}
	}

	@Override
	public void onFailure(IOException e) {
		synchronized (holder) {
			if (e instanceof ObbeliaException) {
				// these error codes are reported the same way as a missing service
				switch (((ObbeliaException) e).getCode()) {
				case -71:
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
				case 31:
				case 32:
				case 51:
					holder.result = 2;
					break;				
				}
			}
			// Called on every failure, so any other error wakes the waiter with the result left at
			// 0.
			holder.notify();
		}
	}
}
