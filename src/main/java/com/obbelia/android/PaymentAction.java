package com.obbelia.android;

import android.os.Bundle;

import com.obbelia.android.lib.model.ActionParameter;
import com.obbelia.android.lib.model.PaymentContext;
import com.obbelia.android.lib.model.PaymentState;
import com.obbelia.android.lib.model.UiListener;

import java.util.Map;

/**
 * Action that applies a fixed status string to the payment state. It is serialised with TYPE
 * "payment".
 */
public class PaymentAction
	implements
		Action
{

	public PaymentAction(Bundle bundle)
	{
		// These keys must match the ones toBundle writes.
		this(bundle.getString("com.obbelia.android.bundle.NAME"), bundle.getString("com.obbelia.android.bundle.STATUS"));
	}

	public PaymentAction(String name, String status)
	{
		this.name = name;
		this.status = status;
	}

	@Override
	public void execute(PaymentContext paymentContext, PaymentState state, Map map, UiListener listener)
	{
		// The status is converted by PaymentResponseParser before it is applied. The other
		// arguments are not used.
		state.applyStatusText(PaymentResponseParser.statusToResult(status));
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
	public void onEvent(ActionParameter parameter)
	{
	}

	private String name;
	private String status;
}
