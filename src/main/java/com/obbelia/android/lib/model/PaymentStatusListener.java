/*
 * Reacts to billing status updates from the poller for one offer payment, reaching the processor's
 * context and listener through its thread.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.BillingStatusListener;
import com.obbelia.android.Statistics;

import java.util.HashMap;
import java.util.Map;

class PaymentStatusListener implements BillingStatusListener {

    final OfferPaymentThread thread;

    PaymentStatusListener(OfferPaymentThread thread) {
        this.thread = thread;
    }

    @Override
    public void onStatus(Message msg) {
        // Status 2 logs a success event, broadcasts the message and reports it; status 3 only
        // reports it; any other status is ignored here.
        if (msg.getBillingStatus() == 2) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("billing type", "offer");
            Statistics.logEventWithParams("Purchase successful", params);
            msg.broadcastCurrentStatus(thread.processor.context);
            thread.processor.callback.onPaymentProcessed(msg);
        } else if (msg.getBillingStatus() == 3) {
            thread.processor.callback.onPaymentProcessed(msg);
        }

    }

}
