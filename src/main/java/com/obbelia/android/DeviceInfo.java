/*
 * Static helpers that read device, SIM and network facts from Android system services and
 * settings. The telephony readers first pass through hasPhoneStatePermission and give null, zero
 * codes or the device ID when READ_PHONE_STATE is not granted. getDeviceId prefers the platform
 * ANDROID_ID and otherwise keeps a generated UUID in private shared preferences, so the same
 * fallback ID comes back on later calls.
 */
package com.obbelia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceInfo {

	
	private static final String[] tabletModels = {
	};
	private static final String[] phoneModels = {
	};

	
	/**
	 * Permission cache: -1 not yet checked, 1 granted, 0 denied; the first answer is kept for the
	 * life of the process.
	 */
	private static int cachedPermission = -1;
	
	private static boolean hasPhoneStatePermission(Context ctx)
	{
		if (cachedPermission == -1)
			cachedPermission = ctx.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == 
				PackageManager.PERMISSION_GRANTED ? 1 : 0;
		
		return cachedPermission == 1;
	}
	public static String getPhoneNumber(Context context)
	{
		TelephonyManager tm = hasPhoneStatePermission(context) ? 
				(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE) : null;
		if (tm == null)
			return null;
		return tm.getLine1Number();
	}

	public static boolean isAvailable(Context context) {
		return true;
	}

	public static OperatorInfo getOperatorInfo(Context context) {
		TelephonyManager tm = hasPhoneStatePermission(context) ? 
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
		String operator = tm != null ? tm.getSimOperator() : null;

		OperatorInfo info = new OperatorInfo();
		// A SIM operator string of 5 or 6 characters splits into a 3-digit country code and the
		// rest as network code, e.g. "310260" gives mcc 310 and mnc 260; any other length leaves
		// both at 0.
		if (operator != null && operator.length() > 4 && operator.length()< 7) {
			info.mcc = Integer.parseInt(operator.substring(0,3),10);
			info.mnc = Integer.parseInt(operator.substring(3,operator.length()),10);
		}		
		return info;
	}
	
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager connectivity = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// A network that is still connecting counts as connected.
		if (info != null && info.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	public static String getDeviceId(Context context)
	{
		String deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		
		// An empty or missing ANDROID_ID falls back to a UUID stored under "uuid", which is
		// created and saved only the first time.
		if (TextUtils.isEmpty(deviceId))
		{
			SharedPreferences store = context.getSharedPreferences("com.obbelia.android.PREFS",
					Context.MODE_PRIVATE);
			deviceId = store.getString("uuid", null);
			if (TextUtils.isEmpty(deviceId))
			{
				UUID uuid = UUID.randomUUID();
				deviceId = uuid.toString();
				Editor ed = store.edit();
				ed.putString("uuid", deviceId);
				EditorCommitter.applyEditor(ed);
			}
			
		}
		
		return deviceId;
	}

	public static String getSubscriberIdOrDeviceId(Context context) {
		String result = null;
		// Tablets and devices without the permission use the device ID directly; otherwise an
		// empty or missing subscriber ID also falls back to it.
		if (!isTablet(context) && hasPhoneStatePermission(context)) {

			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
				result = tm.getSubscriberId();
		
		if (TextUtils.isEmpty(result))
			result = getDeviceId(context);
		}
		  else result = getDeviceId(context);
		return result;
	}


	public static String getNetworkType(Context context) {
		// Only an active mobile network reports "mobile"; any other type, or no active network at
		// all, reports "wifi".
		String result = "wifi";
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null && connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE)
			result = "mobile";
		return result;
	}

	public static boolean isAirplaneModeOn(Context context) {
		// A missing setting reads as 0, which counts as off.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0; 
	}

	public static boolean isEnabled() {
		return true; 
	}

	private static ServiceStateListener phoneStateListener = null;
	public static void listenForServiceState(Context context) {
		TelephonyManager tm = hasPhoneStatePermission(context) ? 
				(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE) : null;
		// Each call replaces the static listener with a fresh one, whether or not telephony is
		// available.
		phoneStateListener = new ServiceStateListener();
		if (tm != null) {
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	
	/**
	 * The lowercased Build.MODEL is matched by substring against the tablet list first and the
	 * phone list second; if neither matches, only the extra-large screen size class counts as a
	 * tablet.
	 */
	public static boolean isTablet(Context context)
	{
		
		//check by model
		String model = android.os.Build.MODEL.toLowerCase();
		 for (String tabletModel : tabletModels)
		 {
		       if (model.contains(tabletModel)) {
		             return true;
		     }
		 }
		 for (String phoneModel : phoneModels)
		 {
		       if (model.contains(phoneModel)) {
		             return false;
		     }
		 }
		 
		 if ((context.getResources().getConfiguration().screenLayout & 
		            Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
		        return true;
		    }
		 return false;
	}
}
