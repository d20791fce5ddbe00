// Stand-in for the Lua engine host API, used to run the plug-in on the JVM under Robolectric.
// The runtime is played by the Android main thread: send() posts the task to the main looper, so a Robolectric
// test runs queued tasks (and the runOnUiThread steps between them) with shadowOf(getMainLooper()).idle().
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		runtime = new CoronaRuntime(L);
	}

	public void send(final CoronaRuntimeTask task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				task.executeUsing(runtime);
			}
		});
	}
}
