/*
 * Holds a name, a short code and a text, and when executed sends that text as an SMS to the short
 * code. Its state is fixed at construction and round-trips through a Bundle tagged "mo".
 */
package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;

import com.obbelia.android.lib.model.SmsPattern;
import com.obbelia.android.lib.model.PaymentService;
import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.PaymentResultListener;

import java.util.Map;

public class SmsAction
	implements
		Action
{

	public SmsAction(String name, String shortCode, String content)
	{
		this.name = name;
		this.shortCode = shortCode;
		this.content = content;
	}

	/**
	 * Context and service are not used; only the three strings are read, and a missing key gives
	 * null.
	 */
	public SmsAction(Context context, PaymentService paymentService, Bundle bundle)
	{
		this(bundle.getString("com.obbelia.android.bundle.NAME"), bundle.getString("com.obbelia.android.bundle.SHORTCODE"), bundle.getString("com.obbelia.android.bundle.CONTENT"));
	}

	@Override
	public void execute(PaymentService service, Message message, Map map, PaymentResultListener listener)
	{
		DebugLog.logDebug("Sending message to number: " + shortCode + " with content: " + content);
		// Message, map and listener are not used, so sending does not touch the payment state here.
		SmsSender.sendSms(shortCode, content, null, null);
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.NAME", name);
		bundle.putString("com.obbelia.android.bundle.SHORTCODE", shortCode);
		bundle.putString("com.obbelia.android.bundle.CONTENT", content);
		bundle.putString("com.obbelia.android.bundle.TYPE", "mo");
		return bundle;
	}

	@Override
	public void onEvent(SmsPattern parameter)
	{
	}

	/**
	 * Final fields, so toBundle writes exactly the values given to the constructor.
	 */
	private final String name;
	private final String shortCode;
	private final String content;
}
