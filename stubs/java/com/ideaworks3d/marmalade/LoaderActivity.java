// Stand-in for the native engine host API, used to run the plug-in on the JVM under Robolectric.
package com.ideaworks3d.marmalade;

import android.app.Activity;

/**
 * The host's activity; the host (or a test) sets m_Activity before the plug-in is created.
 */
public class LoaderActivity extends Activity {
	public static LoaderActivity m_Activity;
}
