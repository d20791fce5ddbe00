package com.obbelia.android.lib.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Runs the service's CCB action chain on an ActionExecutorThread, then any actions added with
 * queueAction.
 */
public class SequentialPaymentProcessor extends BasePaymentProcessor {
    
    volatile boolean stopRequested;
    
    private Map parameters = Collections.synchronizedMap(new HashMap());
    
    /**
     * The executor drains this queue after the current chain ends.
     */
    LinkedList actionQueue = new LinkedList();
    
    @Override
    protected void onStart() {
        
    }
    
    @Override
    public void putParam(String name, String value) {
        parameters.put(name, value);
    }
    
    @Override
    public void queueAction(Action action) {
        actionQueue.add(action);
    }
    
    @Override
    protected void onStop() {
        
    }
    
    @Override
    public void startPayment(Message payment, Map params) {
        super.startPayment(payment, params);
        // super starts the completion thread and its timer first, so the executor's final unblock
        // reaches the timer being waited on.
        processingThread = new ActionExecutorThread(this, payment, params);
        processingThread.start();
    }
    
    public void requestStop() {
        stopRequested = true;
    }
    
    final void cancelPayment(Message payment, PaymentService service) {
    }
}
