package com.obbelia.android.lib.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.DebugLog;

class DeliveryReceiver extends BroadcastReceiver {
	final SmsMessageProcessor processor;

	DeliveryReceiver(SmsMessageProcessor owner) {
		processor = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final long id = intent.getLongExtra(SmsMessageProcessor.EXTRA_MESSAGE_ID, -1L);
		if (id == -1L) return;

		boolean notSent = false;

		switch (getResultCode()) {
			case Activity.RESULT_OK:
				ObbeliaLog.debug("SMS sent");
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				notSent = true;
				ObbeliaLog.error("SMS not sent - generic failure");
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				notSent = true;
				ObbeliaLog.error("SMS not sent - radio off");
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				notSent = true;
				ObbeliaLog.error("SMS not sent - null pdu");
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				notSent = true;
				ObbeliaLog.error("SMS not sent - no service");
				break;
			default:
				notSent = true;
				break;
		}
		if (notSent) {
			boolean abort = false;
			synchronized (BasePaymentProcessor.activePayments) {
				for (Message msg : BasePaymentProcessor.activePayments) {
					if (msg.getRowId() == id) {
						synchronized (msg) {
							msg.setBillingStatus(3);
							if (msg.isSaved() && !msg.save(processor.database)) {
								ObbeliaLog.error("Could not persist failed payment");
							}
							abort = true;
						}
						break;
					}
				}
			}
			if (abort) {
				DebugLog.logInfo("Aborting payment for message id=" + id + " because of SMS send failure ..");
				processor.timer.unblock();
			}
		}
	}
}
