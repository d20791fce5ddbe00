package com.obbelia.android.lib.model;

import com.obbelia.android.BillingStatusPoller;
import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.DebugLog;

class SmsPaymentThread extends Thread {
    final SmsMessageProcessor processor;
    final Message payment;

    SmsPaymentThread(SmsMessageProcessor smsMessageProcessor, Message message) {
        processor = smsMessageProcessor;
        payment = message;

    }

    @Override
    public void run() {
        try {
            DebugLog.logDebug("confirmation pattern:" + payment.getConfirmPattern());
            DebugLog.logDebug("failed pattern:" + payment.getFailedPattern());
            // 1: waiting for confirmation
            payment.setBillingStatus(1);

            synchronized (payment) {
                if (!payment.isValid()) {
                    abortPayment(false, "message does not validate");
                    return;
                }
                if (!payment.save(processor.database)) {
                    abortPayment(false, "message does not compute");
                    return;
                }
            }
            payment.broadcastCurrentStatus(processor.context);

            processor.sendPaymentSms(payment);


            final BillingStatusPoller poller = new BillingStatusPoller(processor.context, processor.database);
            poller.setFinalStatusAbort(true);
            poller.startPolling(payment, new PaymentCallback(this));
        } catch (Exception ex) {
            if (!(ex instanceof InterruptedException)) {
                ObbeliaLog.reportUnhandled(ex);
            }
            if (processor.listener != null)
                processor.listener.onPaymentProcessed(payment);
        }
    }

    private void abortPayment(boolean store, String reason) {
        DebugLog.logInfo(reason);
        synchronized (payment) {
            // 3: aborted
            payment.setBillingStatus(3);
            if (store) payment.save(processor.database);
            processor.timer.unblock();
        }
    }
}
