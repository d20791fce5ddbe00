/*
 * Background poller that rechecks stored payments until the pending store is empty or the retry
 * schedule runs out. Each run loads the pending list and polls status-1 payments once through
 * BillingStatusPoller. Payments now at status 2 or 3 are saved and broadcast, the list is written
 * back, and the next run is scheduled with the counter plus one. The counter indexes
 * pollIntervals, so the gaps grow from one minute to three hours. scheduleFirstCheck starts at
 * index 0, and each alarm carries the counter into the next intent. Nothing runs while payment
 * broadcasts are disabled.
 */
package com.obbelia.android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.PendingPaymentStore;

import java.sql.Time;

public class StatusUpdateService extends IntentService {

	// delay before each successive status check, indexed by the retry counter
	private static final long[] pollIntervals = new long[] {
			1 * 60 * 1000,
			1 * 60 * 1000,
			1 * 60 * 1000,
			1 * 60 * 1000,
			1 * 60 * 1000,
			1 * 60 * 1000,
			3 * 60 * 1000,
			3 * 60 * 1000,
			3 * 60 * 1000,
			10 * 60 * 1000,
			10 * 60 * 1000,
			10 * 60 * 1000,
			3 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000,
			3 * 60 * 60 * 1000,
			};

	public StatusUpdateService() {
		super("com.obbelia.android.StatusUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DebugLog.logDebug("StatusUpdateService : onHandleIntent");

		//if broadcast is disabled for service
		//there is no sense to continue
		if (!Obbelia.isPaymentBroadcastEnabled(this)) {
			ObbeliaLog.warn("Broadcast is disabled, there is no sense, to countinue.");
			return;
		}

		//get counter value, for retry
		int counter = intent.getIntExtra("counter", Integer.MAX_VALUE);
		DebugLog.logDebug("counter = " + counter);

		PendingPaymentStore pendingPaymentStore = new PendingPaymentStore(this);
		if (pendingPaymentStore.getPendingCount() > 0) {

			SQLiteDatabase db = PaymentDatabase.getInstance(getApplicationContext()).getDatabase();

			for (Message msg : pendingPaymentStore.getPendingPayments()) {
				// a row deleted since the list was saved comes back as null
				if (msg == null) {
					continue;
				}
				// Only status-1 payments are polled. A failure for one payment is logged, and the
				// loop goes on to the next payment.
				if (msg.getBillingStatus() == 1) {
					try {
						BillingStatusPoller poller = new BillingStatusPoller(this, db);
						poller.setFinalStatusAbort(true);
						poller.startPolling(msg, null, true, 1);
					} catch (Exception e) {
						DebugLog.logError("Error while polling payments status.", e);
					}
				} else {
					DebugLog.logDebug("Payment " + msg.getRequestId() + " is already in final state.");
				}
				// The status is read again after polling rather than reused, so any change made to
				// msg during polling is seen here.
				boolean isBilled = (msg.getBillingStatus() == 2);
				boolean isFailed = (msg.getBillingStatus() == 3);
				if ((isBilled) || (isFailed)) {

					msg.save(db);
					msg.broadcastCurrentStatus(this);
				}
			}

			// The shared database is closed only after every payment in the list has been handled.
			PaymentDatabase.getInstance(getApplicationContext()).closeDatabase();

			//update pending payments
			pendingPaymentStore.savePendingPayments();
			//if there are still pending payments, then we schedule next check
			if (pendingPaymentStore.getPendingCount() > 0) {
				// Example: a run with counter 5 that still has pending payments schedules counter
				// 6, which waits pollIntervals[6], three minutes.
				scheduleCheck(this, counter + 1);
			}
		}
	}

	public static void scheduleFirstCheck(Context ctx) {
		//we start with first item
		scheduleCheck(ctx, 0);
	}

	private static void scheduleCheck(Context context, int counter) {
		// stop scheduling once the counter runs past the last interval
		if ((counter < 0) || (counter >= pollIntervals.length)) {
			return;
		}

		// pollIntervals has 24 entries, so indexes 0 to 23 are valid. Counter 12, for example,
		// gives 3*60*60*1000 ms, an alarm three hours from now.
		long activationTime = System.currentTimeMillis() + pollIntervals[counter];
		ObbeliaLog.debug("StatusUpdateService : billing status check scheduled to " + new Time(activationTime));
		Intent intent = new Intent();
		intent.setClass(context, StatusUpdateService.class);
		intent.putExtra("counter", counter);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras. Setting the alarm again therefore replaces any earlier one, and the latest
		// counter wins.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at the wall-clock time computed above.
		mgr.set(AlarmManager.RTC_WAKEUP, activationTime, pendingIntent);
	}


}
