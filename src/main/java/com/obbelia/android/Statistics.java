/*
 * Collects one analytics session at a time in a static JSON object and hands it to a background
 * sender when the session ends. startSession must come first: it builds the object with an empty
 * event list under "l" and device and app details under "i". logEvent, logEventWithParams and
 * addParameter then add to that object, and endSession detaches it and starts a StatisticsSender
 * thread. Undelivered sessions are kept gzipped in the cache directory, and loadSavedStatistics
 * and the gzip helpers are shared with the sender to read and write that file.
 */
package com.obbelia.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for collecting statistics data and sending it to the server.
 * 
 */
public class Statistics {
	/**
	 * Every public entry point checks this flag first, and when it is false those calls do
	 * nothing.
	 */
	private static boolean enabled = true;
	/**
	 * Caches the result of getBuildInfo, which is computed once per process. An empty string marks
	 * a failed lookup, which is not retried.
	 */
	private static String buildInfo = null;
	private static JSONObject session; // main JSON object for one session
	/**
	 * Maps indexes 0 to 35 to the letters A to Z followed by the digits 0 to 9, for use by
	 * indexToChar.
	 */
	private static char[] alphabet = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
			'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9' };
	/**
	 * Names the file in the cache directory that holds the gzipped sessions still to be sent.
	 */
	static String sessionFileName = "session-data.file";

	/**
	 * Starting session, creating new JSON object
	 * 
	 * @param context
	 *            SDK context
	 */
	public static void startSession(Context context) {
		// A second call replaces the current session, so its events are never sent. If building
		// the session data fails, the session stays null and later events are logged as ignored.
		if (enabled) {
			session = new JSONObject();
			try {
				session.put("l", new JSONArray());
				session.put("i", buildSessionData(context));
			} catch (JSONException ex) {
				DebugLog.logError("Statistics.startSession", ex);
				session = null;
			}
		}
	}

	/**
	 * Logs event to internal session buffer
	 * 
	 * @param name
	 *            Event name
	 */
	public static void logEvent(String name) {
		logEventWithParams(name, new Hashtable());
	}

	/**
	 * Logs event with passed parameters to internal session buffer
	 * 
	 * @param name
	 *            Event name
	 * @param params
	 *            Map with parameters
	 */
	public static void logEventWithParams(String name, Map params) {
		if (enabled) {
			if (session != null) {
				try {
					JSONObject event = new JSONObject();
					// Each event holds its parameters under "p", the time in milliseconds under
					// "ts" and its name under "e", and events are appended in call order.
					event.put("p", new JSONObject(params));
					event.put("ts", System.currentTimeMillis());
					event.put("e", name);
					session.getJSONArray("l").put(event);
				} catch (JSONException ex) {
					DebugLog.logError("Statistics.onEvent", ex);
				}
			} else {
				DebugLog.logError("Statistics: session isn't started, event was ignored.");
			}
		}
	}

	/**
	 * Adds parameter to session level
	 * 
	 * @param key
	 *            Parameter name
	 * @param value
	 *            Parameter value
	 */
	public static void addParameter(String key, String value) {
		if (enabled) {
			try {
				// putOpt skips a null value, so that key is not added. With no session,
				// getJSONObject is called on null, and the NullPointerException branch logs the
				// problem and returns.
				session.getJSONObject("i").putOpt(key, value);
			} catch (JSONException ex) {
				DebugLog.logInfo("Error while adding param " + key + "=" + value);
			} catch (NullPointerException ex) {
				DebugLog.logInfo("Statistics: Can't add parameter " + key + ", session isn't started.");
			}
		}
	}

	/**
	 * Ends session creating new thread and passing current session JSON to it for sending
	 * 
	 * @param context
	 *            SDK context
	 */
	public static void endSession(Context context) {
		if (enabled) {
			if (session != null) {
				// The field is cleared before the thread starts, so events logged afterwards
				// cannot touch the object being sent; they are ignored until the next
				// startSession.
				JSONObject sessionToSend = session;
				File cacheDir = context.getCacheDir();
				session = null;
				new Thread(new StatisticsSender(cacheDir, sessionToSend)).start();
			} else {
				DebugLog.logError("Statistics: session isn't started, endSession was ignored.");
			}
		}
	}

	/**
	 * Loading saved statistics from disk.
	 * 
	 * @param savedStatsFile
	 *            File handle of file with saved statistics.
	 * @return Statistics array loaded from disk.
	 */
	static JSONArray loadSavedStatistics(File savedStatsFile) {
		// Returns an empty array when the file is missing or decompresses to nothing. If reading
		// or parsing fails, the error is logged and the array held so far, normally this empty
		// one, is returned.
		JSONArray actual = new JSONArray();

		if (savedStatsFile.exists()) {
			// loading previously saved stats from disk
			FileInputStream in = null;
			try {
				in = new FileInputStream(savedStatsFile);

				String unzipped = "";
				byte buffer[] = new byte[4096];
				int readLength;
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				while ((readLength = in.read(buffer)) != -1) {
					byteBuffer.write(buffer, 0, readLength);
				}
				byte compressed[] = byteBuffer.toByteArray();
				unzipped = gunzipToString(compressed);

				DebugLog.logDebug("Array from disk: " + unzipped);
				if (unzipped.length() > 0) {
					actual = new JSONArray(unzipped);
					// Only the first entry is dropped per load, so 101 saved sessions become 100
					// but 150 become 149. The sender then appends one more before writing.
					if (actual.length() > 100) {
						// too many saved entries, dropping the oldest one
						JSONArray filtered = new JSONArray();
						for (int k = 1; k < actual.length(); k++) {
							filtered.put(filtered.length(), actual.get(k));
						}
						actual = filtered;
					}
				}
			} catch (IOException e) {
				DebugLog.logError("IO exception while loading saved statistics.", e);
			} catch (JSONException e) {
				DebugLog.logError("Can't parse saved statistics.", e);
			} finally {
				// The stream is closed on every path, and an error while closing is swallowed so
				// it cannot replace the result.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// nothing to do here
					}
				}
			}
		}
		return actual;
	}

	/**
	 * Gets SDK build info
	 * 
	 * @param context
	 *            SDK context
	 * @return SDK build info string
	 */
	public static String getBuildInfo(Context context) {
		// Only the first call does any work; later calls return the cached value, including the
		// empty string left by a failure.
		if (buildInfo == null) {
			try {
				ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), 0);

				Date pkgBuildDate;
				long pkgBuildTime = 0;
				GregorianCalendar cal = new GregorianCalendar();
				// Takes the modification time stored for the AndroidManifest.xml entry of the
				// package archive, in milliseconds.
				ZipFile zipfile = new ZipFile(applicationInfo.sourceDir);
				ZipEntry entry = zipfile.getEntry("AndroidManifest.xml");
				pkgBuildTime = entry.getTime();
				zipfile.close();

				pkgBuildDate = new Date(pkgBuildTime);
				cal.setTime(pkgBuildDate);
				// Calendar fields are read in the device's default time zone. For February 2002,
				// three characters are built through indexToChar from second/2, day of month minus
				// 1, and minute. For example, second 10, day 3 and minute 40 give indexes 5, 2 and
				// 40, hence "FC_". Any other date gives the timestamp in decimal.
				if (cal.get(Calendar.YEAR) == 2002 && cal.get(Calendar.MONTH) == 1) { // February
					buildInfo = new String(new char[] { indexToChar(cal.get(Calendar.SECOND) / 2),
							indexToChar(cal.get(Calendar.DAY_OF_MONTH) - 1), indexToChar(cal.get(Calendar.MINUTE)) });
				} else {
					buildInfo = Long.toString(pkgBuildTime);
				}
			} catch (Exception e) {
				DebugLog.logError("getInfoJson", e);
				buildInfo = "";
			}
		}
		return buildInfo;
	}

	private static char indexToChar(int index) {
		// An index outside 0 to 35 becomes '_' rather than throwing.
		if (index >= 0 && index < alphabet.length) {
			return alphabet[index];
		}
		return '_';
	}

	/**
	 * Creates JSON with session base information
	 * 
	 * @param context
	 *            SDK context
	 * @return JSONObject instance
	 */
	private static JSONObject buildSessionData(Context context) throws JSONException {
		// Only JSONException is declared; startSession catches it and drops the whole session.
		JSONObject object = new JSONObject();
		object.put("src", getBuildInfo(context)); // build info
		object.put("v", "9.0");
		object.put("b", "31");
		object.put("ts", System.currentTimeMillis());

		object.put("d", false);

		object.put("brand", Build.BRAND);
		object.put("model", Build.MODEL);
		object.put("android", Build.VERSION.RELEASE);
		object.put("id", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));

		object.put("nfc", hasFeature(context, "android.hardware.nfc"));
		object.put("telephony", hasFeature(context, "android.hardware.telephony"));

		object.put("package", context.getPackageName());
		String installerPackage = getInstallerPackage(context);
		// A null installer is stored as JSONObject.NULL so the key still appears, because putting
		// a plain null would remove the key.
		object.put("installer", (installerPackage != null) ? installerPackage : JSONObject.NULL);

		object.put("locale", context.getResources().getConfiguration().locale.toString());

		// screen size
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Width and height are the default display's size in pixels.
		object.put("scw", display.getWidth());
		object.put("sch", display.getHeight());

		OperatorInfo operatorInfo = DeviceInfo.getOperatorInfo(context);
		object.put("mcc", operatorInfo.mcc); // mobile country code
		object.put("mnc", operatorInfo.mnc); // mobile network code
		object.put("sim", DeviceInfo.isAvailable(context));
		// Only whether a phone number is known is recorded, not the number itself.
		object.put("msisdn", !TextUtils.isEmpty(DeviceInfo.getPhoneNumber(context)));
		object.put("network", DeviceInfo.getNetworkType(context));

		object.put("brc", Obbelia.isPaymentBroadcastEnabled(context));
		object.put("tablet", DeviceInfo.isTablet(context));

		return object;
	}

	/**
	 * Uses reflection to get access to hasSystemFeature() method
	 * 
	 * @param context
	 *            SDK context
	 * @param featureName
	 *            Feature name to be checked
	 * @return true if system feature is available, otherwise false
	 */
	private static boolean hasFeature(Context context, String featureName) {
		PackageManager pm = context.getPackageManager();
		try {
			// Because the call goes through reflection, a missing method or a failed call yields
			// false instead of an exception.
			Method m = PackageManager.class.getMethod("hasSystemFeature", new Class[] { String.class });
			Boolean result = (Boolean) m.invoke(pm, new Object[] { featureName });
			DebugLog.logDebug("Installer package: " + null);
			return result;
		} catch (NoSuchMethodException nsme) {
			// nothing to do here
		} catch (InvocationTargetException e) {
			// just ignore invocation target exception
		} catch (IllegalAccessException e) {
			// just ignore - no access
		}
		return false;
	}

	/**
	 * Uses reflection to get access to getInstallerPackageName() method
	 * 
	 * @param context
	 *            SDK context
	 * @return Installer package or null if it's not available
	 */
	private static String getInstallerPackage(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		try {
			// Any reflection failure yields null, which buildSessionData stores as JSON null.
			Method m = PackageManager.class.getMethod("getInstallerPackageName", new Class[] { String.class });
			String result = (String) m.invoke(pm, new Object[] { packageName });
			DebugLog.logDebug("Installer package: " + null);
			return result;
		} catch (NoSuchMethodException nsme) {
			// nothing to do here
		} catch (InvocationTargetException e) {
			// just ignore invocation target exception
		} catch (IllegalAccessException e) {
			// just ignore - no access
		}
		return null;
	}

	/**
	 * Gzipping string to byte array.
	 * 
	 * @param str
	 *            String is being compressed.
	 * @return Compressed array of byte.
	 * @throws IOException
	 */
	static byte[] gzipCompress(String str) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(str.getBytes("UTF8"));
		// Closing writes the gzip trailer, so reading the buffer before this would give an
		// incomplete stream.
		gzip.close();
		return out.toByteArray();
	}

	/**
	 * Decompressing byte array into string.
	 * 
	 * @param gzipped
	 *            Byte array is being decompressed.
	 * @return Decompressed string.
	 * @throws IOException
	 */
	static String gunzipToString(byte[] gzipped) throws IOException {
		ByteArrayInputStream byteIn = new ByteArrayInputStream(gzipped);
		// The inflated bytes are decoded as UTF-8, mirroring the encoding used in gzipCompress.
		GZIPInputStream gzipIn = new GZIPInputStream(byteIn);
		Scanner sc = new Scanner(gzipIn, "UTF8").useDelimiter("\\A"); // read whole stream at once
		return sc.next();
	}
}
