/*
 * Carries out one offer payment off the caller's thread: resets and stores the message, notifies
 * the server through the first reaction of the service's offer trigger, polls billing status with
 * a PaymentStatusListener, then reports the message to the processor's listener.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.BillingStatusPoller;
import com.obbelia.android.DebugLog;
import com.obbelia.android.ObbeliaException;
import com.obbelia.android.Statistics;

class OfferPaymentThread extends Thread {
    final OfferPaymentProcessor processor;

    final Message message;

    OfferPaymentThread(OfferPaymentProcessor processor, Message message) {
        super();
        this.processor = processor;
        this.message = message;
    }

    @Override
    public void run() {

        // Both statuses start at 0 so the stored record and the poll begin from the same state.
        message.setOptinStatus(0);
        message.setBillingStatus(0);

        DebugLog.logDebug("Persisting message...");
        // A failed save is only logged and the payment goes ahead.
        if (message.save(processor.database)) {
            DebugLog.logDebug("done!");
        } else {
            DebugLog.logDebug("Something went wrong");
        }

        HttpAction action = (HttpAction) processor.service.getOfferTrigger()
                .getReaction(0);

        // Without a reaction the notify and polling steps are skipped and only the final report
        // runs.
        if (action != null) {
            action.setResponseType(1);
            try {
                Statistics.addParameter("payment code", message.getRequestId());
                Statistics.addParameter("user id", message.getUserId());
                Statistics.logEvent("Offers: notify server");
                action.execute(processor.service, this.message, null, processor.callback);
                // Reset to 0 whatever execute set, so polling starts from 0.
                message.setBillingStatus(0);
            } catch (ObbeliaException e) {
                DebugLog.logDebug("Exception while polling offers status occurs:", e);
                Statistics.logEvent("Offers: notify failed");
            }
            BillingStatusPoller poller = new BillingStatusPoller(processor.context,
                    processor.database);
            poller.startPolling(message, new PaymentStatusListener(this), true,
                    22);
        }

        // Runs once the blocking poll has ended and reports the status it left; a final status
        // repeats the report PaymentStatusListener made.
        if (processor.callback != null) 
            processor.callback.onPaymentProcessed(message);
    }
}
