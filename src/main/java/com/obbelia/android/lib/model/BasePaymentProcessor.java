package com.obbelia.android.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.DebugLog;
import com.obbelia.android.PaymentDatabase;
import com.obbelia.android.Statistics;
import com.obbelia.android.TimeoutLock;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Shared lifecycle for payment processors. attach opens the database and calls onStart,
 * startPayment starts a completion thread that waits on the timeout lock, and shutdown undoes
 * both.
 */
public abstract class BasePaymentProcessor implements PaymentProcessor {
    protected Context context;
    
    private PaymentDatabase databaseProvider;
    
    protected SQLiteDatabase database;
    
    protected PaymentResultListener listener = null;
    
    protected PaymentService service;
    
    /**
     * Default timeout, kept until startPayment replaces it from the service.
     */
    protected TimeoutLock timer = new TimeoutLock(3 * 60 * 1000); // 3 minutes
    
    protected volatile HttpAction currentRequest;
    
    /**
     * Static, so every processor instance shares it. Access is guarded by synchronizing on the
     * list itself.
     */
    protected static List<Message> activePayments = new LinkedList<Message>();
    
    protected Thread paymentThread = null;
    
    protected Thread processingThread = null;
    
    @Override
    public final void setListener(PaymentResultListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void attach(Context context, PaymentDatabase databaseProvider) {
        this.databaseProvider = databaseProvider;
        this.context = context;
        // Keeps an already open database across repeated attach calls.
        if (database == null || !database.isOpen()) {
            this.database = databaseProvider.getDatabase();
        }
        this.onStart();
    }
    
    @Override
    public final void setService(PaymentService service) {
        DebugLog.logDebug("BasePaymentProcessor.setService " + (service == null?null:service.getServiceId()));
        this.service = service;
    }
    
    @Override
    public final void shutdown() {
        // onStop runs first, while context is still set, because subclasses use context there to
        // unregister receivers.
        this.onStop();
        if (this.currentRequest != null) {
            this.currentRequest.cancel();
        }
        try {
            // Unblocking the timer releases the completion thread so it can report the status
            // before the threads are interrupted.
            this.timer.unblock();
            if (processingThread != null) {
                this.processingThread.interrupt();
            }
            if (paymentThread != null) {
                this.paymentThread.interrupt();
                // Waits at most 500 ms, so the completion thread may still be running when the
                // database closes.
                this.paymentThread.join(500);
            }
        } catch (Exception e) {
            // ignore, just a cleanup attempt
        }
        
        databaseProvider.closeDatabase();
        
        context = null;
    }
    
    protected abstract void onStart();
    
    protected abstract void onStop();
    
    @Override
    public void queueAction(Action action) {
    }
    
    @Override
    public void startPayment(Message payment, Map params) {
        DebugLog.logDebug("Starting payment, sending message");
        synchronized (activePayments) {
            activePayments.add(payment);
        }
        // This only logs: the earlier thread keeps running and the field is overwritten.
        if (paymentThread != null && paymentThread.isAlive()) {
            DebugLog.logError("By now processor doesn't support concurent payment");
        }
        if (service != null) {
            // The service timeout is in seconds: 180 gives 180000 ms.
            timer = new TimeoutLock(1000L * service.getTimeout());
        } else {
            timer = new TimeoutLock(3 * 60 * 1000); // 3 minutes
            DebugLog.logInfo("Service is null");
        }
        // The timer is replaced before this thread starts, so the thread waits on this payment's
        // timeout.
        paymentThread = new Thread(new PaymentCompletionTask(this, payment));
        paymentThread.start();
    }
    
    // Reports the payment outcome to statistics.
    static void logPayment(Message payment, PaymentService service) {
        Map<String, String> params = new HashMap<String, String>();
    	
    	final int status = payment.getBillingStatus();
        // Elapsed time is rounded down to tens of seconds: 47300 ms / 10000 = 4, which is reported
        // as 40.
        params.put("time",
                String.valueOf((10 * ((System.currentTimeMillis() - payment.getCreatedAt()) / 10000))));
        params.put("Double opt-in", Boolean.toString(payment.getOptinStatus() != 0));
        Statistics.addParameter("payment code", payment.getRequestId());
        params.put("credits multiplier", String.valueOf(payment.getMultiplier()));
        params.put("sku", payment.getSku());
        
    	if(payment.getOptinStatus() != 0) {
    		// A successful payment with opt-in status 3 is reported as opt-in status 0.
    		if(status==2 && payment.getOptinStatus()==3) {
    			params.put("Double opt-in status", Integer.toString(0));
    		} else {
    			params.put("Double opt-in status", Integer.toString(payment.getOptinStatus()));
    		}
    	}
    	
        params.put("price", payment.getPriceAmount() + payment.getPriceCurrency());
        params.put("pricecode", payment.getPriceCode());
        if (service != null) {
            params.put("service id", service.getServiceId());
            // Payment modes other than 0 and 1 get no billing type.
            switch (service.getPaymentMode()) {
            case 0:
            	params.put("billing type", "mt");
            	break;
            case 1:
            	params.put("billing type", "dcb");
            	break;
            }
        }
        
        // Status 0 and unknown statuses log no event.
        switch (status) {
            case 1:
                Statistics.logEventWithParams("Purchase pending", params);
                break;
            case 2:
                Statistics.logEventWithParams("Purchase successful", params);
                break;
            case 3:
                Statistics.logEventWithParams("Purchase failed", params);
                break;
        }
    }
}
