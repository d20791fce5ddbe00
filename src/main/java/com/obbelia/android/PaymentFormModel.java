/*
 * Marker type: an Action under another name, adding no members of its own.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.Action;

public interface PaymentFormModel extends Action {
}
