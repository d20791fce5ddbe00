package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.ServicePoller;
import com.obbelia.android.DeviceInfo;
import com.obbelia.android.ObbeliaException;
import com.obbelia.android.OperatorInfo;

/**
 * Fetches a PaymentService for a service id. Results go to the callback set with setCallback, and
 * the SKU set with setSku is passed on with the request.
 */
public class ServiceRequester implements ServiceFetcher {
    String sku;
    
    ResultCallback listener;
    
    @Override
    public void fetch(Context context, String serviceId, String appSecret) {
        // On a connected tablet with Widget enabled, the service is built locally, with no SIM
        // checks and no download.
        if (Widget.enabled && DeviceInfo.isTablet(context)
                && DeviceInfo.isNetworkConnected(context)) {
            if (listener != null) {
                listener.onSuccess(Widget.createService(serviceId, appSecret));
            }
            return;
        }
        
        try {
            // Fails early with -72, -71 or -73 before any download is attempted.
            checkNetworkReady(context);
        } catch (ObbeliaException ex) {
            if (listener != null) {
                listener.onFailure(ex);
            }
            return;
        }
        
        OperatorInfo info = DeviceInfo.getOperatorInfo(context);
        
        // 0 marks an mcc or mnc that could not be detected. The download needs both, so this
        // fails with -7.
        if (info.mcc <= 0 || info.mnc <= 0) {
            if (listener != null) {
                listener.onFailure(new ObbeliaException(true,
                        -7,
                        "Couldn't detect mcc and/or mnc"));
            }
            return;
        }
        
        // The callback keeps the application context, so it outlives the caller's context.
        Context appContext = context.getApplicationContext();
        ServicePoller poller = new ServicePoller(context, true);
        poller.load(
                new OfflineFallbackCallback(this, appContext, serviceId, appSecret),
                serviceId, appSecret, info.mcc, info.mnc, sku);
    }
    
    /**
     * Checks run in order: airplane mode, SIM readiness, then network registration. The first
     * check that fails decides the code.
     */
    private void checkNetworkReady(Context context) throws ObbeliaException {
        if (DeviceInfo.isAirplaneModeOn(context)) {
            throw new ObbeliaException(true,
                    -72,
                    "Airplane mode is enabled.");
        }
        else if (!DeviceInfo.isAvailable(context)) {
            throw new ObbeliaException(true,
                    -71,
                    "No SIM card installed or SIM card isn't ready.");
        }
        else if (!DeviceInfo.isEnabled()) {
            throw new ObbeliaException(true,
                    -73,
                    "Device isn't registered to a network.");
        }
    }
    
    @Override
    public void setCallback(ResultCallback listener) {
        this.listener = listener;
    }
    
    @Override
    public void setSku(String sku) {
        this.sku = sku;
    }
}
