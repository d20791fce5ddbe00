package com.obbelia.android;

import com.braintreegateway.encryption.Braintree;
import com.obbelia.android.lib.model.Action;

/**
 * Receives action results and dialog events, and supplies the Braintree encryption instance.
 */
public interface PaymentListener {
	void onActionResult(Action action);
	void onDialogEvent(String event);
	public Braintree getBraintree();
}
