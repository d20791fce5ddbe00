package com.obbelia.android.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.DebugLog;
import com.obbelia.android.Statistics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class ConfirmationReceiver extends BroadcastReceiver {

	final SmsMessageProcessor processor;

	ConfirmationReceiver(SmsMessageProcessor owner) {
		processor = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			final List<Message> copy = new LinkedList<Message>();
			synchronized (BasePaymentProcessor.activePayments) {
				copy.addAll(BasePaymentProcessor.activePayments);
			}


			final Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			for (Object pdu : pdus) {

				final SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
				if (!TextUtils.isEmpty(msg.getMessageBody())) {

					for (Message message : copy) {

						if (message.getBillingStatus() != 1) {
							// only payments still waiting for confirmation
							continue;
						}

						final String messageBody = msg.getMessageBody();
						if (processor.matchesConfirmation(messageBody, message)) {
							DebugLog.logDebug("Confirmation received via SMS, payment completed");
							if (!processor.confirmedLocally) {
								final HashMap<String, String> attributes = new HashMap<String, String>();
								attributes.put("service id", message.getServiceId());

								Statistics.logEventWithParams("purchase sms received", attributes);
							}
							processor.confirmedLocally = true;
							consumeSms(pdus.length);
							synchronized (message) {
								message.setBillingStatus(2);

							}
							new PaymentUpdateThread(message, processor.database).start();
							processor.timer.unblock();
							synchronized (BasePaymentProcessor.activePayments) {
								BasePaymentProcessor.activePayments.remove(message);
							}
						} else if ((message.getOptinStatus() == 1 ||
								message.getOptinStatus() == 3) &&
								!TextUtils.isEmpty(message.getOptinMtPattern()) &&
								messageBody.contains(message.getOptinMtPattern())) {
							//optin message
							consumeSms(pdus.length);
							DebugLog.logDebug("Optin message received, sending response");
							if (message.getOptinStatus() == 3) {
								DebugLog.logDebug("(PS: Optin message was optional)");
							}
							synchronized (message) {
								message.sendKeyword(messageBody);
							}
							new PaymentUpdateThread(message, processor.database).start();
						} else if (SmsMessageProcessor.matchesFailure(messageBody, message)) {
							consumeSms(pdus.length);
							DebugLog.logDebug("Error confrmation SMS received - probably old XML?");
							synchronized (message) {
								message.setBillingStatus(3);
							}
							new PaymentUpdateThread(message, processor.database).start();
							(new OfflineXmlLoader(context, message.getServiceId(), message.getAppId())).lockXml();
							synchronized (BasePaymentProcessor.activePayments) {
								BasePaymentProcessor.activePayments.remove(message);
							}
							processor.timer.unblock();
						}
					}

				}
			}
		} catch (Exception e) {
			ObbeliaLog.reportUnhandled(e);
		}
	}

	// the broadcast is not aborted; the message stays visible to other receivers
	private void consumeSms(int pduCount) {
	}
}
