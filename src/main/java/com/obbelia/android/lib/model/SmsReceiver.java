package com.obbelia.android.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.DebugLog;

import java.util.LinkedList;
import java.util.Queue;

public class SmsReceiver extends BroadcastReceiver {

	private SmsListener listener = null;
	private Queue pendingMessages = new LinkedList ();

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		if (!SmsMessageProcessor.SMS_RECEIVED.equals(intent.getAction())) {
			DebugLog.logInfo("SmsBroadcastReceiver.onReceive : invalid broadcast " + intent.getAction());
			return;
		}
		try {
			final Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			for (Object pdu : pdus) {
				final SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
				if (!TextUtils.isEmpty(msg.getMessageBody())) {
					if (listener != null) {
						if (listener.accept(msg)) consumeSms(pdus.length);
					}
					else pendingMessages.add(msg);
				}
			}
		} catch (Exception e) {
			ObbeliaLog.reportUnhandled(e);
		}
	}

	public synchronized void setListener(SmsListener listener) {
		this.listener = listener;
		if (listener != null) while (!pendingMessages.isEmpty()) listener.accept((SmsMessage) pendingMessages.poll());
	}

	// the broadcast is not aborted; the message stays visible to other receivers
	private void consumeSms(int pduCount) {
	}
}
