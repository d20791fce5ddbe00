package com.obbelia.android.lib.model;

import com.obbelia.android.DebugLog;
import com.obbelia.android.Obbelia;
import com.obbelia.android.ObbeliaLog;

/**
 * Waits until a payment is final or times out. Then applies the double opt-in rule, removes the
 * payment from activePayments, logs it and notifies the listener.
 */
class PaymentCompletionTask implements Runnable {
    
    final BasePaymentProcessor processor;
    
    final Message payment;
    
    PaymentCompletionTask(BasePaymentProcessor processor, Message payment) {
        this.processor = processor;
        this.payment = payment;
    }
    
    @Override
    public void run() {
        try {
            boolean isSuccess = payment.getBillingStatus() == 2;
            boolean isFailed = payment.getBillingStatus() == 3;
            // Only pending payments wait, since statuses 2 and 3 are final. An interrupted wait is
            // logged and processing goes on.
            if (!isSuccess && !isFailed) {
                try {
                    this.processor.timer.await();
                } catch (Exception e) {
                    DebugLog.logDebug("Waiting thread was interrupted.", e);
                }
            }
            
            // In payment mode 0 with payment broadcasts disabled, a payment still pending at
            // opt-in status 1 is forced to failed (3).
            if ((payment.getOptinStatus() == 1)
                    && (payment.getBillingStatus() == 1)) {
                if (!Obbelia.isPaymentBroadcastEnabled(this.processor.context)
                        && this.processor.service.getPaymentMode() == 0) {
                    ObbeliaLog
                            .warn("Double optin message was not sent, payment status overridden to MESSAGE_STATUS_FAILED");
                    payment.setBillingStatus(3);
                }
            } else if (payment.getOptinStatus() == 3) {
                DebugLog.logDebug("Double optin message was optional, and there was no opt-in message sent");
            }
            
            synchronized (BasePaymentProcessor.activePayments) {
                BasePaymentProcessor.activePayments.remove(payment);
            }
            
            BasePaymentProcessor.logPayment(payment, this.processor.service);
            if (this.processor.listener != null) {
                this.processor.listener.onPaymentProcessed(payment);
            }
            
            DebugLog.logDebug("Payment completed with billingstatus: " + payment.getBillingStatus());
            DebugLog.logDebug("Time taken: "
                    + (System.currentTimeMillis() - payment.getCreatedAt()) + "ms");
        } catch (Exception e) {
            // On any exception the listener is still notified, but the payment is neither removed
            // from activePayments nor logged.
            if (this.processor.listener != null) {
                this.processor.listener.onPaymentProcessed(payment);
            }
            
            if (!(e instanceof InterruptedException)) {
                ObbeliaLog.reportUnhandled(e);
            }
        }
    }
}
