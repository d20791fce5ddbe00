// Stand-in for the Lua engine host API, used to run the plug-in on the JVM under Robolectric.
package com.ansca.corona;

import android.app.Activity;

/**
 * The host's activity; the plug-in uses only what Activity provides.
 */
public class CoronaActivity extends Activity {
}
