/*
 * Chooses the payment type object from the type string in args: "CCB" gets a
 * CcbActionDialogBuilder, and every other value, or none, gets a DialogWrapper.
 */
package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;

import com.obbelia.android.lib.model.PaymentService;

public class PaymentTypeFactory {

	static public BasePaymentType createPaymentType(Context context, PaymentService service, Bundle args)
	{
		String type = args.getString("com.obbelia.android.key.ATYPE");
		if (type != null)
		{
			if (type.equals("CCB"))
			{
				return new CcbActionDialogBuilder(context, service, args);
			}
			if (type.equals("DCB"))
				return new DialogWrapper(args);
		}
		return new DialogWrapper(args);
	}
}
