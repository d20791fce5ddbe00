// Stand-in for the Lua engine host API (Lua binding), used to run the plug-in on the JVM under Robolectric.
// Values and scripts are handled by luaj (org.luaj:luaj-jse); this class keeps a Lua-style value stack over them.
// Only the members the plug-in calls are here, plus what a host needs to run a script: LuaState() and load().
package com.naef.jnlua;

import java.util.ArrayList;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals;
	private final LuaTable registry = new LuaTable();
	private final ArrayList<LuaValue> stack = new ArrayList<LuaValue>();
	/** Stack index 1 of the running Java function is stack.get(base). */
	private int base = 0;
	private int lastRef = 0;

	/**
	 * Host side: a state with the standard Lua libraries.
	 */
	public LuaState() {
		globals = JsePlatform.standardGlobals();
	}

	/**
	 * Host side: compiles the script and pushes it as a function; run it with call(0, n).
	 */
	public void load(String script, String chunkName) {
		push(globals.load(script, chunkName));
	}

	/**
	 * Makes the functions a table, loadable as require "moduleName", and leaves the table on the stack.
	 */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : functions) {
			module.set(function.getName(), wrap(function));
		}
		globals.get("package").get("loaded").set(moduleName, module);
		push(module);
	}

	public String toString(int index) {
		LuaValue value = get(index);
		return value.isstring() ? value.tojstring() : null;
	}

	public int toInteger(int index) {
		return get(index).toint();
	}

	public double toNumber(int index) {
		return get(index).todouble();
	}

	public boolean toBoolean(int index) {
		return get(index).toboolean();
	}

	public boolean isNil(int index) {
		return get(index).isnil();
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void pushInteger(int n) {
		push(LuaValue.valueOf(n));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushValue(int index) {
		push(get(index));
	}

	public void pushJavaFunction(JavaFunction function) {
		push(wrap(function));
	}

	public void newTable() {
		push(new LuaTable());
	}

	public int getTop() {
		return stack.size() - base;
	}

	public void pop(int n) {
		setSize(stack.size() - n);
	}

	public void getField(int index, String key) {
		push(get(index).get(key));
	}

	/** Pops the value and stores it in the table at index (index as before the pop). */
	public void setField(int index, String key) {
		LuaValue table = get(index);
		LuaValue value = get(-1);
		pop(1);
		table.set(key, value);
	}

	public void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	/** Pops the value, stores it under a new integer key and returns the key; nil gives -1 and stores nothing. */
	public int ref(int index) {
		LuaValue table = get(index);
		LuaValue value = get(-1);
		pop(1);
		if (value.isnil()) {
			return -1;
		}
		lastRef++;
		table.rawset(lastRef, value);
		return lastRef;
	}

	public void unref(int index, int ref) {
		get(index).rawset(ref, LuaValue.NIL);
	}

	/** Calls the function below the nargs arguments; pushes nresults results (all when negative). */
	public void call(int nargs, int nresults) {
		int functionAt = stack.size() - nargs - 1;
		LuaValue function = stack.get(functionAt);
		LuaValue[] args = stack.subList(functionAt + 1, stack.size()).toArray(new LuaValue[nargs]);
		setSize(functionAt);
		Varargs results = function.invoke(LuaValue.varargsOf(args));
		int n = nresults < 0 ? results.narg() : nresults;
		for (int i = 1; i <= n; i++) {
			push(results.arg(i));
		}
	}

	/** Throws a RuntimeException when the value is not of the type. */
	public void checkType(int index, LuaType type) {
		LuaValue value = get(index);
		if (value.type() != type.ordinal()) {
			throw new LuaError("bad argument #" + index + " (" + type + " expected, got " + value.typename() + ")");
		}
	}

	public boolean checkBoolean(int index) {
		return get(index).checkboolean();
	}

	public double checkNumber(int index) {
		return get(index).checkdouble();
	}

	public String checkString(int index) {
		return get(index).checkjstring();
	}

	/**
	 * Lua calls the function with its arguments as indexes 1..n of a fresh frame; the top n values it
	 * leaves are the results, and the frame is dropped.
	 */
	private LuaValue wrap(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int oldBase = base;
				int oldSize = stack.size();
				base = oldSize;
				for (int i = 1; i <= args.narg(); i++) {
					stack.add(args.arg(i));
				}
				try {
					int n = function.invoke(LuaState.this);
					LuaValue[] results = stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]);
					return LuaValue.varargsOf(results);
				} finally {
					setSize(oldSize);
					base = oldBase;
				}
			}
		};
	}

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int at = index > 0 ? base + index - 1 : stack.size() + index;
		return at >= base && at < stack.size() ? stack.get(at) : LuaValue.NONE;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private void setSize(int size) {
		while (stack.size() > size) {
			stack.remove(stack.size() - 1);
		}
	}
}
