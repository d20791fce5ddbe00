package com.obbelia.android.lib.model;

import com.obbelia.android.BillingStatusListener;

class PaymentResultCallback implements BillingStatusListener
{
    final WidgetDialogCancelListener owner;

    PaymentResultCallback(WidgetDialogCancelListener listener)
    {
        owner = listener;
    }

    @Override
    public void onStatus(Message message)
    {
        owner.widget.database.closeDatabase();
        owner.widget.database = null;
        owner.widget.statusPoller = null;
        owner.activity.removeDialog(0);
        if(message.getBillingStatus() == 2)
            owner.widget.widgetListener.onSuccess(message.getRequestId(), message.getCreditAmount(), message.getPriceAmount(), message.getPriceCurrency(), message.getCreditName());
        else
        if(message.getBillingStatus() == 3)
            owner.widget.widgetListener.onFailed();
        else
            owner.activity.cancel(false);
    }
}
