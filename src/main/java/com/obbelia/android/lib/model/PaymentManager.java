/*
 * Produces a PaymentService for a service id and secret and reports it through the ResultCallback
 * given to setCallback, which must be set before fetch for any result to arrive. fetch either
 * short-cuts to a widget-mode service, or checks the radio and operator state and hands loading to
 * a ServicePoller. The poller's result goes through OfflineXmlCallback, which can fall back to the
 * offline XML. setSku must be called before fetch to affect both the offline parse and the poller.
 */
package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.DeviceInfo;
import com.obbelia.android.ObbeliaException;
import com.obbelia.android.OperatorInfo;
import com.obbelia.android.ServicePoller;

public class PaymentManager implements ServiceFetcher {

    /**
     * Package-visible so OfflineXmlCallback can forward results through it; while it is null,
     * every result is dropped.
     */
    ResultCallback listener;
    private String sku;

    @Override
    public void setCallback(ResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public void fetch(final Context context, String serviceId, String appSecret) {
        // All three conditions must hold; otherwise the normal path runs even while Widget.enabled
        // is set.
        if (Widget.enabled && DeviceInfo.isTablet(context) && DeviceInfo.isNetworkConnected(context)) {
            if (listener != null) {
                listener.onSuccess(Widget.createService(serviceId, appSecret));
            }
            return;
        }

        try {
            checkNetworkState(context);
        } catch (ObbeliaException e) {
            if (listener != null) {
                listener.onFailure(e);
            }
            return;
        }


        OperatorInfo operator = DeviceInfo.getOperatorInfo(context);
        // Both codes must be positive to continue; zero or negative means the operator was not
        // detected.
        if (operator.mcc <= 0 || operator.mnc <= 0) {
            if (listener != null) {
                listener.onFailure(new ObbeliaException(true, -7, "Couldn't detect mcc and/or mnc"));
            }
            return;
        }
        final OfflineXmlLoader loader = new OfflineXmlLoader(context, serviceId, appSecret);
        loader.setSkuFilter(sku);

        // Only the outcome of this parse is used here: a non-null service tells the poller not to
        // fetch, and the parsed service itself is not delivered from this method.
        boolean shouldFetch = true;
        try {
            PaymentService service = loader.parseOfflineXml(operator.mcc, operator.mnc);
            if (service != null) {
                shouldFetch = false;
            }
        } catch (ObbeliaException e) {
            // an unparsable offline XML leaves shouldFetch set
        }

        ServicePoller poller = new ServicePoller(context, shouldFetch);
        poller.load(new OfflineXmlCallback(this, loader, operator),
                serviceId, appSecret, operator.mcc, operator.mnc, sku);
    }

    /**
     * The checks run in this order, so with airplane mode on and no SIM the caller sees -72, not
     * -71.
     */
    private void checkNetworkState(Context context) throws ObbeliaException {
        if (DeviceInfo.isAirplaneModeOn(context)) {
            throw new ObbeliaException(true, -72, "Airplane mode is enabled.");
        }
        if (!DeviceInfo.isAvailable(context)) {
            throw new ObbeliaException(true, -71, "No SIM card installed or SIM card isn't ready.");
        }
        if (!DeviceInfo.isEnabled()) {
            throw new ObbeliaException(true, -73, "Device isn't registered to a network.");
        }
    }

    @Override
    public void setSku(String sku) {
        this.sku = sku;
    }

}
