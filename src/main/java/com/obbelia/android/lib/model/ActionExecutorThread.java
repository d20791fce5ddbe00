package com.obbelia.android.lib.model;

import com.obbelia.android.DebugLog;
import com.obbelia.android.PredefinedUiAction;
import com.obbelia.android.ObbeliaException;

import java.util.Map;

/**
 * Runs actions one at a time. Stops when the chain and queue are empty, stop is requested, the
 * service is null, or the thread is interrupted.
 */
class ActionExecutorThread extends Thread {
    
    final SequentialPaymentProcessor processor;
    
    final Message payment;
    
    final Map params;
    
    ActionExecutorThread(SequentialPaymentProcessor processor, Message payment, Map params) {
        this.processor = processor;
        this.payment = payment;
        this.params = params;
    }
    
    @Override
    public void run() {
        Action action = this.processor.service.getCcbAction();
        try {
            while (!isInterrupted()
                    && !this.processor.stopRequested
                    && this.processor.service != null
                    && action != null) {
                DebugLog.logDebug("Acting upon " + action.getName());
                
                // An HttpAction chains to its next action. Its response goes to the listener when
                // it has an id or text.
                if (action instanceof HttpAction)
                {
                    action.execute(this.processor.service, payment, params, this.processor.listener);
                    if (this.processor.listener != null
                        && (((HttpAction) action).getSuccessText() != null
                            || ((HttpAction) action).getErrorText() != null)) {
                        this.processor.listener.onPaymentResult((HttpAction) action, null, 0);
                    }
                    action = ((HttpAction) action).getNextAction();
                } else if (action instanceof PredefinedUiAction) {
                    // The timer is paused only while the UI action runs and is resumed again after
                    // it.
                    this.processor.timer.pause();
                    action.execute(this.processor.service, payment, params, this.processor.listener);
                    this.processor.timer.resume();
                    action = null;
                } else {
                    action.execute(this.processor.service, payment, params, this.processor.listener);
                    action = null;
                }
                // Queued actions run after the current chain ends, in queue order.
                if (action == null && this.processor.actionQueue.size() > 0) {
                    action = (Action) this.processor.actionQueue.poll();
                }
            }
        } catch (ObbeliaException e) {
            DebugLog.logError("Error at CreditCardProcessor", e);
            if (this.processor.listener != null) {
                this.processor.listener.onServiceError(e);
            }
            this.processor.requestStop();
        }
        DebugLog.logInfo("Completed");
        synchronized (payment) {
            // A stopped run resets the status to 0 and calls cancelPayment.
            if (this.processor.stopRequested) {
                payment.setBillingStatus(0);
                this.processor.cancelPayment(payment, this.processor.service);
            }
        }
        // The timer is unblocked whether the run finished or stopped, so the completion thread
        // stops waiting.
        this.processor.timer.unblock();
    }
}
