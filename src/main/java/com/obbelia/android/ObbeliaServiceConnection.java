package com.obbelia.android;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/*
 listens for ObbeliaService binding event
 */
class ObbeliaServiceConnection implements ServiceConnection {
	final ObbeliaActivity activity;
	
	ObbeliaServiceConnection(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName className, IBinder binder) {						
		// Binders of any other type are ignored, which leaves obbeliaService unset.
		if (binder instanceof ServiceBinder) {						
			DebugLog.logDebug("Service bound");			
			activity.obbeliaService = ((ServiceBinder) binder).getService();				
			// Params are set before attach. They are null when there is no display string.
			if (activity.displayString != null) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("display_string", activity.displayString);
				activity.obbeliaService.setParams(params);
			} else {
				activity.obbeliaService.setParams(null);
			}				
			// attach to activity
			activity.obbeliaService.attach(activity);
			// A fetch starts only if no service is loaded and none is in progress. A rebind
			// therefore does not normally start a second fetch.
			if ((activity.service == null) && !activity.fetching) {
				// since fetching may take some time, we have to use background
				// thread, otherwise UI thread would be blocked
				(new Thread(new ServiceFetchTask(this))).start();
			}
		}
	}

	public void onServiceDisconnected(ComponentName className) {
	}
}
