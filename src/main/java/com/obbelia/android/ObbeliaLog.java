package com.obbelia.android;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Helper class that encapsulates calls to Android Log methods and reports
 * internal errors as statistics events
 */
public final class ObbeliaLog
{
	/**
	 * Off by default. While off, nothing is written to the log and no reports are sent, including
	 * from reportUnhandled.
	 */
	private static boolean enabled = false;

	public static void setEnabled(boolean enable)
	{
		ObbeliaLog.enabled = enable;
	}

	/**
	 * Send a {@link android.util.Log#DEBUG} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int debug(String msg)
	{
		// Returns the value from Log, or 0 when the message was dropped.
		if (enabled && msg != null)
		{
			return Log.d("ObbeliaInApp", msg);
		}
		return 0;
	}

	/**
	 * Send an {@link android.util.Log#ERROR} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int error(String msg)
	{
		if (enabled && msg != null)
		{
			return Log.e("ObbeliaInApp", msg);
		}
		return 0;
	}

	/**
	 * Send a {@link android.util.Log#ERROR} log message and log the exception.
	 * 
	 * @param msg The message you would like logged.
	 * @param e An exception to log
	 */
	public static int logErrorWithException(String msg, Throwable e)
	{
		if (enabled && msg != null && e != null)
		{
			// Only the variants that take an exception send a statistics report. The report goes
			// out before the local log line.
			sendReport(e);
			return Log.e("ObbeliaInApp", msg, e);
		}
		return 0;
	}

	/**
	 * Send a
	 * {@link android.util.Log#WARN} log message.
	 * 
	 * @param msg The message you would like logged.
	 */
	public static int warn(String msg)
	{
		if (enabled && msg != null)
		{
			return Log.w("ObbeliaInApp", msg);
		}
		return 0;
	}

	/**
	 * Send a {@link android.util.Log#WARN} log message and log the exception.
	 * 
	 * @param msg The message you would like logged.
	 * @param e An exception to log
	 */
	public static int warnWithException(String msg, Throwable e)
	{
		if (enabled && msg != null && e != null)
		{
			sendReport(e);
			return Log.w("ObbeliaInApp", msg, e);
		}
		return 0;
	}
	
	/* Log errors to console and report them, but don't fail */
	public static void reportUnhandled(Throwable e)
	{
		if (enabled && e != null)
		{
			Log.e("ObbeliaInApp", "Something seems to have gone horribly wrong.", e);
			sendReport(e);
		}
	}

	/**
	 * The message may be null. The stack trace is flattened into one string by Arrays.toString.
	 */
	private static final void sendReport(Throwable e)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Error message", e.getMessage());
		params.put("Error stacktrace", Arrays.toString(e.getStackTrace()));
		Statistics.logEventWithParams("Unhandled error", params);
	}
}
