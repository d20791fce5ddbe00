/*
 * Records the outcome of an asynchronous call in a FlagHolder and wakes one thread waiting on that
 * holder.
 */
package com.obbelia.android;

import java.io.IOException;

final class SyncCallback implements com.obbelia.android.lib.model.ResultCallback {

	final FlagHolder waiter;

	SyncCallback(FlagHolder waiter) {
		this.waiter = waiter;
	}

	@Override
	public void onSuccess(com.obbelia.android.lib.model.PaymentService service) {
		synchronized (waiter) {
			// active becomes true only when a non-null service was delivered.
			waiter.active = (service != null);
			waiter.notify();
		}
	}

	@Override
	public void onFailure(IOException ex) {
		synchronized (waiter) {
			// Failures other than the listed ObbeliaException codes, including plain IOExceptions,
			// leave active unchanged; notify runs in every case.
			if (ex instanceof ObbeliaException) {
				switch (((ObbeliaException) ex).getCode()) {
					// error codes that clear the flag
					case 2:
					case 3:
					case 5:
					case 6:
					case 7:
					case 31:
					case 32:
					case 51:
					case -71:
						waiter.active = false;
					break;
				}
			}
			waiter.notify();
		}
	}

}
