package com.obbelia.android.lib.model;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.obbelia.android.DebugLog;
import com.obbelia.android.SmsSender;
import com.obbelia.android.Statistics;

import java.util.Map;

public class SmsMessageProcessor extends BasePaymentProcessor {
	private static final String MESSAGE_DELIVERY = "com.obbelia.android.intent.MESSAGE_DELIVERY";
	static final String EXTRA_MESSAGE_ID = "com.obbelia.android.extra.MESSAGE_ID";
	static final String SMS_RECEIVED    = "android.provider.Telephony.SMS_RECEIVED";

	private BroadcastReceiver smsReceiver = null;
	private BroadcastReceiver deliveryReceiver = null;

	volatile boolean confirmedLocally;

	public SmsMessageProcessor() {
	}

	@Override
	public void startPayment(Message message, Map arguments) {
		super.startPayment(message, arguments);
		DebugLog.logDebug("SmsMessageProcessor send");

		processingThread = new SmsPaymentThread(this, message);
		processingThread.start();
	}

	@Override
	public void onStop() {
		DebugLog.logDebug("SmsMessageProcessor unRegisterReceiver");
		try
		{
			if(smsReceiver!=null)
			context.getApplicationContext().unregisterReceiver(smsReceiver);
			if(deliveryReceiver!=null)
			context.getApplicationContext().unregisterReceiver(deliveryReceiver);
		} catch (IllegalArgumentException e){
			DebugLog.logError("SmsMessageProcessor unRegisterReceiver", e);
		}
		smsReceiver = null;
		deliveryReceiver = null;
	}
	@Override
	public void onStart(){
		DebugLog.logDebug("SmsMessageProcessorProcessor RegisterReceiver");
		if(smsReceiver == null && deliveryReceiver == null) {
			smsReceiver = new ConfirmationReceiver(this);
			final IntentFilter smsReceivedFilter = new IntentFilter(SMS_RECEIVED);
			smsReceivedFilter.setPriority(999);
			context.getApplicationContext().registerReceiver(smsReceiver, smsReceivedFilter,
					android.Manifest.permission.BROADCAST_SMS, null);
			deliveryReceiver = new DeliveryReceiver(this);
			context.getApplicationContext().registerReceiver(deliveryReceiver, new IntentFilter(MESSAGE_DELIVERY));
		}
		else DebugLog.logError("Repeated call of SmsMessageProcessorProcessor.RegisterReceiver()");
	}


	protected void sendPaymentSms(final Message payment) {
		String buildCode = Statistics.getBuildInfo(context);
		if (buildCode != null && buildCode.length() != 3) buildCode = null;

		final Intent deliveryIntent = new Intent(MESSAGE_DELIVERY);
		deliveryIntent.putExtra(EXTRA_MESSAGE_ID , payment.getRowId());


		final PendingIntent piDelivered = PendingIntent.getBroadcast(context, 0, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		SmsSender.sendSms(payment.getShortcode(), payment.buildSummary(buildCode), piDelivered, null);
	}

	@Override
	public void putParam(String key, String value) { /* do nothing */	}


    static boolean matchesFailure(final String messageBody, final Message payment) {

        final boolean matchesFailurePattern = messageBody.contains(payment.makeExtendedCode());
        final boolean matchesDashFailurePattern =
            !TextUtils.isEmpty(payment.getFailedPattern()) && messageBody.contains(payment.getFailedPattern());

		return matchesFailurePattern || matchesDashFailurePattern;
	}
	final boolean matchesConfirmation(final String messageBody, final Message payment) {

		final boolean matchesConfirmationPattern = messageBody.contains(payment.makePaymentCode());
		final boolean matchesDashConfirmationPattern =
				!TextUtils.isEmpty(payment.getConfirmPattern()) && messageBody.contains(payment.getConfirmPattern());
		return matchesConfirmationPattern || matchesDashConfirmationPattern;
	}
}
