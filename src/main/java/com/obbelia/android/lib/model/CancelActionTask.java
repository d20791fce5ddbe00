package com.obbelia.android.lib.model;

import com.obbelia.android.DebugLog;
import com.obbelia.android.ObbeliaException;

/**
 * Runs the service's DCB cancel action once, and only if the processor's stop flag is still set
 * when the task runs.
 */
class CancelActionTask implements Runnable {
    
    final PaymentService service;
    
    final Message payment;
    
    final DirectBillingProcessor processor;
    
    CancelActionTask(DirectBillingProcessor processor, PaymentService service, Message payment) {
        this.processor = processor;
        this.service = service;
        this.payment = payment;
    }
    
    @Override
    public void run() {
        if (this.processor.stopRequested) {
            DebugLog.logDebug("Trying to perform cancel action.");
            final Action cancelAction = this.service.getDcbCancel();
            try {
                // Cancel errors are only logged; the payment status is not changed here.
                cancelAction.execute(this.service, payment, null, this.processor.listener);
            } catch (ObbeliaException e) {
                DebugLog.logDebug("Error while performing cancel action", e);
            }
        }
    }
}
