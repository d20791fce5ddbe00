package com.obbelia.android.lib.model;

import android.telephony.SmsMessage;

public interface SmsListener {
	boolean accept(SmsMessage message);
}
