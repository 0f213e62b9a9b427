/*
 * Static helpers that read device build properties and package manager data. Most take their
 * context from VykeApplication.getApplication() instead of a caller, so that application object
 * must already exist. Failures are caught and logged, and the caller gets a fallback value: an
 * empty string, null, -1 or false, depending on the method.
 */
package com.belbelio.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.jaltebex.VykeApplication;

public class AndroidUtils {

	private final static String TAG = AndroidUtils.class.getSimpleName();

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The check is case-sensitive. Manufacturer "Acme" with model "Acme X1" returns just the
		// model, capitalized. Model "X1" returns "Acme X1", with the manufacturer capitalized.
		if (model.startsWith(manufacturer)) {
			return StringUtil.capitalize(model);
		}
		else {
			return StringUtil.capitalize(manufacturer) + " " + model;
		}
	}

	public static String getDeviceVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * @return the app name
	 */
	public static String getAppName() {
		// A null package makes the two-argument overload use this app's own package name.
		return getAppName(null);
	}
	
	// To get android os version
	public static String getOsVersion() {
		String output = "";
		try {
			output = Build.VERSION.RELEASE;
			Log.d(TAG, "android os version: " + output);
		} catch (Exception ex) {
			Log.d(TAG, "android os version: " + ex.getMessage());
		}
		return output;
	}
	
	public static boolean isAppInstalled(String key) {
		boolean app_installed = false;
		PackageManager pm = VykeApplication.getApplication().getPackageManager();
		// Only NameNotFoundException is caught, and it means the package is absent; any other
		// exception from the lookup propagates.
		try {
			PackageInfo info = pm.getPackageInfo(key, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * @return the app name
	 */
	public static String getAppName(String appPackage) {
		Context context = VykeApplication.getApplication();
		// Null selects the calling app; any other value is looked up as a package name. An unknown
		// package or any lookup failure is logged and yields "".
		String pkg = appPackage == null ? context.getPackageName() : appPackage;
		String rval = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
			rval = context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString();
		} catch (Exception e) {
			Log.w(TAG, e.toString());
		}
		return rval;
	}

	// To get your android app version
	public static String getAppVersionName() {
		Context context = VykeApplication.getApplication();
		// The result is null if no package info comes back, "" if the own package is not found,
		// and otherwise the version name.
		String output = null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (pInfo != null) {
				output = pInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException ex) {
			output = "";
			Log.d(TAG, "AppVersion error: " + ex.getMessage());
		}
		return output;
	}



	// To get your android app version code
	public static int getAppVersionCode() {
		Context context = VykeApplication.getApplication();
		// Stays -1 when the lookup fails or returns no package info.
		int output = -1;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (pInfo != null) {
				output = pInfo.versionCode;
			}
			Log.d(TAG, "AppVersion code: " + output);
		} catch (PackageManager.NameNotFoundException ex) {
			Log.d(TAG, "AppVersion code error: " + ex.getMessage());
		}
		return output;
	}

	public static boolean isTablet(WindowManager windowManager) {
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Integer division truncates both sizes to whole inches, so 1080 pixels at 480 dpi gives
		// 2, not 2.25.
		int widthInches = metrics.widthPixels/metrics.densityDpi;
		int heightInches = metrics.heightPixels/metrics.densityDpi;
		double screenDiag =  Math.sqrt(widthInches * widthInches + heightInches * heightInches);

		Log.w(TAG, screenDiag+"");
		// The diagonal is only logged; every device is reported as a tablet.
		return true;
	}

	public static boolean isEmulator() {
		// Exact, case-sensitive match against two model names only.
		return Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk");
	}

	/**
	 * Check if a application is installed or not, given the package name.
	 * @param key package name. {@code com.example.myapp}
	 */
	public static boolean isAppInstalled(String key, Context context) {
		boolean app_installed = false;
		// Same lookup as the one-argument overload, but it uses the caller's context instead of
		// the application object.
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(key,PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

}
