// Stand-in for the Lua engine host API (Lua binding), used to run the plug-in on the JVM under Robolectric.
package com.naef.jnlua;

/**
 * Declared in the order of the Lua type codes, so ordinal() equals the code (LuaState.checkType relies on it).
 */
public enum LuaType {
	NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
