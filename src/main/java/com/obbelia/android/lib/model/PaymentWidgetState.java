package com.obbelia.android.lib.model;

import com.obbelia.android.BillingStatusPoller;
import com.obbelia.android.PaymentDatabase;

class PaymentWidgetState
{
    BillingStatusPoller statusPoller;
    PaymentDatabase database;
    Widget.ObbeliaAndroid widgetListener;
}
