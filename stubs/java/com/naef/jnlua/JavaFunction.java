// Stand-in for the Lua engine host API (Lua binding), used to run the plug-in on the JVM under Robolectric.
package com.naef.jnlua;

public interface JavaFunction {
	/**
	 * Arguments are at stack indexes 1..n; returns how many values on top of the stack are results.
	 */
	int invoke(LuaState L);
}
