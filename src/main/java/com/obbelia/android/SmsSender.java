/*
 * Sends one SMS through SmsManager, with a reflective multipart path for one device model at API
 * level 15. When that path fails for any reason it returns false and the plain sendTextMessage
 * call runs instead.
 */
package com.obbelia.android;

import android.app.PendingIntent;
import android.os.Build;
import android.telephony.SmsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SmsSender {
	public static void sendSms(String number, String data,
			PendingIntent sentIntent, PendingIntent deliveredIntent) {
		if (Build.VERSION.SDK_INT == 15
				&& "GT-I9100".equals(android.os.Build.MODEL)) {
			DebugLog.logDebug("Using Galaxy SII workaroung");
			Statistics.logEvent("Galaxy S2 workaround");
			if (sendMultipartSms(number, data, sentIntent, deliveredIntent))
				return;
		}
		SmsManager sms = SmsManager.getDefault();
		sms.sendTextMessage(number, null, data, sentIntent, deliveredIntent);
	}

	private static boolean sendMultipartSms(String number, String data,
			PendingIntent sentIntent, PendingIntent deliveredIntent) {
		try {
			SmsManager sms = SmsManager.getDefault();

			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			if (sentIntent != null)
				sentIntents.add(sentIntent);

			ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
			if (deliveredIntent != null)
				deliveredIntents.add(deliveredIntent);

			// Looks up a nine-parameter overload of sendMultipartTextMessage; when the runtime
			// lacks it, getMethod throws and the caller falls back.
			Method method = sms.getClass().getMethod("sendMultipartTextMessage",
					new Class[] { String.class, String.class, ArrayList.class,
							ArrayList.class, ArrayList.class, boolean.class,
							int.class, int.class, int.class });
			// divideMessage splits the text into parts, while a null sent or delivered intent
			// becomes an empty list rather than a list holding null.
			method.invoke(sms, new Object[] { number, null,
					sms.divideMessage(data), sentIntents, deliveredIntents,
					false, 0, 0, 0 });
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
