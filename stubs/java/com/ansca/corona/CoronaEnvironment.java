// Stand-in for the Lua engine host API, used to run the plug-in on the JVM under Robolectric.
package com.ansca.corona;

import java.util.ArrayList;

public final class CoronaEnvironment {
	private static CoronaActivity coronaActivity;
	private static final ArrayList<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

	private CoronaEnvironment() {
	}

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	/** Host side: the activity plug-ins get from getCoronaActivity(). */
	public static void setCoronaActivity(CoronaActivity activity) {
		coronaActivity = activity;
	}

	public static synchronized void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}

	/** Host side: the runtime ends; each listener gets onExiting once and is then dropped with it. */
	public static void fireExiting(CoronaRuntime runtime) {
		ArrayList<CoronaRuntimeListener> exiting;
		synchronized (CoronaEnvironment.class) {
			exiting = new ArrayList<CoronaRuntimeListener>(listeners);
			listeners.clear();
		}
		for (CoronaRuntimeListener listener : exiting) {
			listener.onExiting(runtime);
		}
	}
}
