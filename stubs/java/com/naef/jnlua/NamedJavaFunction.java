// Stand-in for the Lua engine host API (Lua binding), used to run the plug-in on the JVM under Robolectric.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
