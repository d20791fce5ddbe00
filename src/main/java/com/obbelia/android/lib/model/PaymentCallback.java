package com.obbelia.android.lib.model;

import com.obbelia.android.BillingStatusListener;
import com.obbelia.android.Statistics;

class PaymentCallback implements BillingStatusListener {
    final SmsPaymentThread thread;
    PaymentCallback(SmsPaymentThread thread) {
        this.thread = thread;
    }

    @Override
    public void onStatus(Message message) {
        synchronized (message) {
        	if(message.getBillingStatus()!= 1)
            {
            	if (!thread.processor.confirmedLocally) Statistics.logEvent("purchase info from server");
                thread.processor.timer.unblock();

            }
           
        }

    }
}
