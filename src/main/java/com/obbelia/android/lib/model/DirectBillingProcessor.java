package com.obbelia.android.lib.model;

import android.content.IntentFilter;

import com.obbelia.android.DebugLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * DCB processor: holds an SMS receiver while attached, runs DCB actions on a DirectBillingThread,
 * and matches incoming messages to pending triggers through MtSmsMatcher.
 */
public class DirectBillingProcessor extends BasePaymentProcessor {
    
    volatile boolean stopRequested;
    
    Map params = Collections.synchronizedMap(new HashMap());
    
    SmsReceiver smsReceiver = null;
    
    /**
     * The billing thread waits here while only triggers remain. MtSmsMatcher notifies it after
     * queuing reactions.
     */
    final Object lock = new Object();
    
    /**
     * A Vector, because the billing thread adds to it while the SMS matcher iterates over it and
     * removes from it.
     */
    List pendingTriggers = new Vector();
    
    SmsListener smsListener;
    
    public DirectBillingProcessor() {
        smsListener = new MtSmsMatcher(this);
    }
    
    @Override
    public void onStart() {
        DebugLog.logDebug("DirectBillingProcessor RegisterReceiver");
        // Guards against registering twice across repeated attach calls.
        if (smsReceiver != null) {
            DebugLog.logError("Receiver is already registered.");
            return;
        }
        smsReceiver = new SmsReceiver();
        context.getApplicationContext().registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }
    
    @Override
    public void onStop() {
        DebugLog.logDebug("DirectBillingProcessor unRegisterReceiver");
        if (smsReceiver != null) {
            // Suppress the IllegalArgumentException.
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is logged and ignored.
                context.getApplicationContext().unregisterReceiver(smsReceiver);
            } catch(IllegalArgumentException e) {
                DebugLog.logError("Unexpected exception occurs.", e);
            }
            smsReceiver = null;
        }
    }
    
    @Override
    public void putParam(String name, String value) {
        params.put(name, value);
    }
    
    public void requestStop() {
        stopRequested = true;
    }
    
    @Override
    public void startPayment(Message payment, Map params) {
        super.startPayment(payment, params);
        processingThread = new DirectBillingThread(this, payment);
        processingThread.start();
    }
    
    final void cancelPayment(Message payment, PaymentService service) {
        // Cancel runs on its own thread and acts only if stop is still requested when it runs.
        new Thread(new CancelActionTask(this, service, payment)).start();
    }
}
