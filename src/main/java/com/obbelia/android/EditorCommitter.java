/*
 * Saves SharedPreferences edits with apply() when the platform provides it, and falls back to the
 * synchronous commit() when the method is missing or invoking it throws.
 */
package com.obbelia.android;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EditorCommitter {

	/**
	 * Looked up once when the class loads; it is null where Editor has no apply method.
	 */
	private static final Method applyMethod = findApplyMethod();
	
	private static Method findApplyMethod() {
		try {
			return SharedPreferences.Editor.class.getMethod("apply");
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
	
	public static void applyEditor(SharedPreferences.Editor editor) {
		if (applyMethod != null) {
			try {
				applyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException e) {
				// exception ignored, use editor.commit() instead
			} catch (IllegalAccessException e) {
				// exception ignored, use editor.commit() instead
			}
		}
		// Reached both when apply is unavailable and when invoking it failed, so every edit is
		// still written.
		editor.commit();
	}
}
