// Stand-in for the Lua engine host API, used to run the plug-in on the JVM under Robolectric.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaLua {
	/** What LuaState.ref returns for nil: no reference. */
	public static final int REFNIL = -1;

	/** Releases a reference made with LuaState.ref(LuaState.REGISTRYINDEX). */
	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}
}
