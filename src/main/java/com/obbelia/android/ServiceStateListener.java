/*
 * Remembers the latest telephony service state; serviceStateReceived stays false and serviceState
 * reads as in-service until the first callback arrives.
 */
package com.obbelia.android;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

class ServiceStateListener extends PhoneStateListener {
	public boolean serviceStateReceived = false;
	public int serviceState = ServiceState.STATE_IN_SERVICE;

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		DebugLog.logDebug("Telephony onServiceStateChanged");
		
		serviceStateReceived = true;
		this.serviceState = serviceState.getState();
	}
}
