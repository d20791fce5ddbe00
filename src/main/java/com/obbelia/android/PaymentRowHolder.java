/*
 * Keeps one history row's text views so a reused row skips building them.
 */
package com.obbelia.android;

import android.widget.TextView;

public class PaymentRowHolder {
	public TextView dateView;
	public TextView titleView;
	public TextView idView;
	public TextView amountView;
	public TextView statusView;
}
