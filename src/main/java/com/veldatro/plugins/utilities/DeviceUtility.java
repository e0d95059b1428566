package com.veldatro.plugins.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Facts about the app and the device that the push plugins send and branch on.
 */
public class DeviceUtility implements RGDebugTags {

	/**
	 * Gives an empty string when the package cannot be found.
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			RGPluginsLog.e(e);
			return "";
		}
	}

	/**
	 * Gives 0 when the package cannot be found.
	 */
	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			RGPluginsLog.e(e);
			return 0;
		}
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * True when the Google Play services app is installed.
	 */
	public static boolean checkPlayServices(Context context) {
		try {
			// Only presence is checked, not the version or whether the app is enabled.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * True only on an Amazon device where the ADM classes load.
	 */
	public static boolean isADMAvailable() {
		// The manufacturer match ignores case and comes first, so the class lookup runs only on
		// Amazon devices.
		if (!"Amazon".equalsIgnoreCase(Build.MANUFACTURER)) {
			return false;
		}
		try {
			Class.forName("com.amazon.device.messaging.ADM");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
