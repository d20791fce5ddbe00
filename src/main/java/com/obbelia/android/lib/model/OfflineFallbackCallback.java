package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.ObbeliaLog;
import com.obbelia.android.AppResources;
import com.obbelia.android.ObbeliaException;
import com.obbelia.android.SmallServiceParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes download results through. On most failures it tries a bundled XML copy of the service
 * before giving up.
 */
class OfflineFallbackCallback implements ResultCallback {

    final ServiceRequester fetcher;
    final Context context;
    final String serviceId;
    final String appSecret;
    
    OfflineFallbackCallback(ServiceRequester fetcher, Context context, String serviceId,
            String appSecret) {
        this.fetcher = fetcher;
        this.context = context;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
    }

    @Override
    public void onSuccess(PaymentService service) {
        if (fetcher.listener != null) {
            fetcher.listener.onSuccess(service);
        }
    }

    @Override
    public void onFailure(IOException exception) {
        // These codes go straight to the listener with no offline fallback. Other codes, and
        // exceptions that are not ObbeliaException, fall back.
        if(exception instanceof ObbeliaException) {
            switch (((ObbeliaException) exception).getCode()) {
            case -9:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 31:
            case 32:
            case 51:
            case 71:
            case 72:
                if (fetcher.listener != null) {
                    fetcher.listener.onFailure(exception);
                }
                return;
                
            default:
                break;
            }
        }
        
        // Fall back to a bundled copy of the service, if present.
        SmallServiceParser parser = new SmallServiceParser(context, serviceId, appSecret);
        parser.setSku(fetcher.sku);
        try {
            // Looks for "xml/<serviceId>.xml" under the resource path. A null stream means there is
            // no bundled copy.
            InputStream is = AppResources.openResource(context, AppResources.getResourcePath() + "xml/" + serviceId + ".xml");
            if (is != null) {
                PaymentService service = parser.parse(is);
                if (fetcher.listener != null) {
                    fetcher.listener.onSuccess(service);
                }
                return;
            }
        } catch (IOException e) {
            // A parse failure falls through to the generic -1 failure.
            ObbeliaLog.warnWithException("Failed parsing offline service", e);
        }

        // We exhausted our options.
        if (fetcher.listener != null) {
            fetcher.listener.onFailure(new ObbeliaException(true,
                    -1, "Bundle fetch failed"));
        }
    }
}
