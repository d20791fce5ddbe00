package com.obbelia.android;

import com.obbelia.android.lib.model.PaymentSession;

/**
 * Interface which should be implemented by predefined actions.
 * 
 */
public interface PredefinedAction extends PaymentSession {
}
