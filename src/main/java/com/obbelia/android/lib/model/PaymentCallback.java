package com.obbelia.android.lib.model;

import com.obbelia.android.BillingStatusListener;
import com.obbelia.android.Statistics;

class PaymentCallback implements BillingStatusListener {
    final PaymentThread pt;
    PaymentCallback(PaymentThread pt) {
        this.pt = pt;
    }

    @Override
    public void onStatus(Message message) {
        synchronized (message) {
        	if(message.getBillingStatus()!= 1)
            {
            	if (!pt.processor.confirmedLocally) Statistics.logEvent("purchase info from server");
                pt.processor.timer.unblock();

            }
           
        }

    }
}
