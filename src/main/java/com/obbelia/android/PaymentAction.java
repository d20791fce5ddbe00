/*
 * Records a named payment status. When executed, it turns that status into a result and applies
 * the result to the message. It can be saved to and rebuilt from a Bundle under the NAME and
 * STATUS keys, tagged "payment".
 */
package com.obbelia.android;

import android.os.Bundle;

import com.obbelia.android.lib.model.SmsPattern;
import com.obbelia.android.lib.model.PaymentService;
import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.PaymentResultListener;

import java.util.Map;

public class PaymentAction
	implements
		Action
{

	public PaymentAction(Bundle bundle)
	{
		this(bundle.getString("com.obbelia.android.bundle.NAME"), bundle.getString("com.obbelia.android.bundle.STATUS"));
	}

	public PaymentAction(String name, String status)
	{
		this.name = name;
		this.status = status;
	}

	@Override
	public void execute(PaymentService service, Message message, Map map, PaymentResultListener listener)
	{
		// Only the message is used, so it must be non-null; service, map and listener are ignored.
		message.applyStatusText(PaymentResponseParser.statusToResult(status));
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
		bundle.putString("com.obbelia.android.bundle.STATUS", status);
		bundle.putString("com.obbelia.android.bundle.TYPE", "payment");
		return bundle;
	}

	@Override
	public void onEvent(SmsPattern parameter)
	{
	}

	private String name;
	private String status;
}
