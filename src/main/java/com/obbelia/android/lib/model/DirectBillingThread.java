package com.obbelia.android.lib.model;

import com.obbelia.android.DcbDialogAction;
import com.obbelia.android.DebugLog;
import com.obbelia.android.DeviceInfo;
import com.obbelia.android.ObbeliaException;
import com.obbelia.android.OperatorInfo;
import com.obbelia.android.Statistics;
import com.obbelia.android.TriggerAction;
import com.obbelia.android.UiPromptAction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Runs the service's DCB actions in order and waits on the processor lock while only SMS triggers
 * remain. If stop is requested after confirm was reached, the payment is cancelled.
 */
class DirectBillingThread extends Thread {
    
    final Message payment;
    
    final DirectBillingProcessor processor;
    
    DirectBillingThread(DirectBillingProcessor processor, Message payment) {
        this.processor = processor;
        this.payment = payment;
    }
    
    @Override
    public void run() {
        boolean ccbCompleted = false;
        while (!isInterrupted()
                && !this.processor.stopRequested
                && this.processor.service != null
                && this.processor.service.getDcbActionCount() > 0) {
            
            // The status is reset to 0 and saved before each action.
            synchronized (payment) {
                payment.setBillingStatus(0);
                payment.save(this.processor.database);
                
            }
            final Action action = this.processor.service.pollDcbAction();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("name", action.getName());
            params.put("type", action.getClass().getName());
            Statistics.logEventWithParams("DCB action", params);
            DebugLog.logDebug("Acting upon " + action.getName());
            // The "start" action gets the current mcc and mnc as required params.
            if (this.processor.context != null
                && action.getName().equalsIgnoreCase("start")) {
                final OperatorInfo opInfo = DeviceInfo.getOperatorInfo(this.processor.context);
                action.onEvent(new SmsPattern("mcc", Integer.toString(opInfo.mcc), true, null));
                action.onEvent(new SmsPattern("mnc", Integer.toString(opInfo.mnc), true, null));
            }
            if (action instanceof HttpAction) {
                // Kept so shutdown can cancel an HTTP request still in progress.
                this.processor.currentRequest = (HttpAction) action;
                HttpAction httpAction = (HttpAction) action;
                // Only params the HTTP action already declares are filled from the processor's
                // params. The loop runs inside the map's own lock, as a synchronizedMap requires.
                Set keys = this.processor.params.keySet();
                synchronized (this.processor.params) {
                    for (Iterator iter = keys.iterator(); iter.hasNext();) {
                        String name = (String) iter.next();
                        if (httpAction.getParam(name) != null) {
                            httpAction.onEvent(new SmsPattern(name, (String) this.processor.params.get(name),
                                true, null));
                        }
                    }
                }
            }
            try {
                // ccbCompleted is set before confirm executes, so a failure in confirm itself also
                // counts.
                if ("confirm".equalsIgnoreCase(action.getName())) {
                    ccbCompleted = true;
                    DebugLog.logDebug("Performing confirm action.");
                }
                
                // Triggers are not executed here; they are parked for MtSmsMatcher. Without a
                // receiver, a trigger is executed like any other action.
                if (action instanceof TriggerAction && this.processor.smsReceiver != null) {
                    DebugLog.logDebug("Waiting for trigger[" + action.getName() + "]["
                                      + ((TriggerAction) action).getPattern() + "]");
                    this.processor.pendingTriggers.add((TriggerAction) action);
                    this.processor.smsReceiver.setListener(this.processor.smsListener);
                } else if ((action instanceof UiPromptAction)
                           || (action instanceof DcbDialogAction)) {
                    this.processor.timer.pause();
                    action.execute(this.processor.service, payment, null, this.processor.listener);
                    this.processor.timer.resume();
                } else {
                    action.execute(this.processor.service, payment, null, this.processor.listener);
                }
            } catch (ObbeliaException e) {
                DebugLog.logError("Error at DirectBillingProcessor", e);
                if (ccbCompleted) {
                    this.processor.stopRequested = true;
                }
                break;
            }
            // When nothing is left to run and triggers are pending, waits until MtSmsMatcher
            // queues reactions and notifies. The check holds the lock MtSmsMatcher notifies under,
            // so reactions queued in between are not missed. An interrupt also ends the wait, but
            // the catch clears the interrupt flag.
            synchronized (this.processor.lock) {
                if (this.processor.service != null
                    && this.processor.service.getDcbActionCount() == 0
                    && !this.processor.pendingTriggers.isEmpty()) {
                    try {
                        this.processor.lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        
        synchronized (payment) {
            // Cancel applies only when confirm was reached and stop was requested.
            if (ccbCompleted && this.processor.stopRequested) {
                payment.setBillingStatus(0);
                this.processor.cancelPayment(payment, this.processor.service);
            }
        }
        
        this.processor.timer.unblock();
    }
}
