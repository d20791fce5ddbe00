package com.obbelia.android;

import com.obbelia.android.lib.model.Message;

/**
 * Told the billing status of a payment once BillingStatusPoller has asked the server.
 */
public interface BillingStatusListener {
    void onStatus(Message message);
}
