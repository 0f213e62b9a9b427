/*
 * Checks and requests Android runtime permissions for an activity. getAllPermissions goes through
 * a fixed set of seven permissions and keeps only those hasPermission reports as not granted. The
 * request methods pass that list to ActivityCompat.requestPermissions with the caller's request
 * code, but only when it is non-empty. The grant results then reach the activity's
 * permission-result callback, where verifyPermissions can check them. The public has* methods each
 * query one or two permissions directly and change nothing.
 */
package com.zalteria.sdk.android.internal.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
	protected static final boolean DBG = false;
	protected static final String TAG = "[SDK] -" + PaymentUtils.class.getSimpleName();

	/**
	 * The list keeps the order of the checks, and the request array keeps it too. For example, if
	 * only the camera and fine location are missing, the array is [CAMERA, ACCESS_FINE_LOCATION].
	 */
	private static List<String> getAllPermissions(Context context) {
		List<String> permissions = new ArrayList<>();
		if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			permissions.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (!hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (!hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
			permissions.add(Manifest.permission.RECORD_AUDIO);
		}
		if (!hasPermission(context, Manifest.permission.READ_CONTACTS)) {
			permissions.add(Manifest.permission.READ_CONTACTS);
		}
		if (!hasPermission(context, Manifest.permission.WRITE_CONTACTS)) {
			permissions.add(Manifest.permission.WRITE_CONTACTS);
		}
		if (!hasPermission(context, Manifest.permission.CAMERA)) {
			permissions.add(Manifest.permission.CAMERA);
		}
		if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		return permissions;
	}

	public static void getAllPermissionsForZalteria(Activity activity, int requestCode) {
		List<String> needPermissionList = getAllPermissions(activity);

		// When every permission is already granted, no request is made and the activity gets no
		// result callback for this request code.
		if (!needPermissionList.isEmpty()) {
			ActivityCompat.requestPermissions(activity, needPermissionList.toArray(new String[needPermissionList.size()]), requestCode);
		}
	}

	/**
	 * Same as getAllPermissionsForZalteria but for the camera alone; nothing is requested if it is
	 * already granted.
	 */
	public static void getCameraPermission(Activity activity, int requestCode) {
		List<String> needPermissionList = new ArrayList<>();

		if (!hasPermission(activity, Manifest.permission.CAMERA)) {
			needPermissionList.add(Manifest.permission.CAMERA);
		}

		if (!needPermissionList.isEmpty()) {
			ActivityCompat.requestPermissions(activity, needPermissionList.toArray(new String[needPermissionList.size()]), requestCode);
		}
	}

	public static boolean hasCallPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasCameraAccessPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasContactReadPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasContactWRPermission(Context context) {
		// Both read and write must be granted; if either one is missing the result is false.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasExternalFileAccessPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasLocationAccessPermission(Context context) {
		// Below API 23 this returns true without any check. From API 23 on, either fine or coarse
		// location is enough, although getAllPermissions requests only fine location.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				;
	}

	public static boolean hasMicroPhonePermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Unlike the public has* methods, this one turns a RuntimeException from the check into "not
	 * granted", so getAllPermissions lists that permission for the request.
	 */
	private static boolean hasPermission(Context context, String permission) {
		try {
			return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static boolean hasReadPhoneStatePermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * An empty array, as delivered when a request is interrupted, counts as not granted. Otherwise
	 * one denial is enough: {GRANTED, DENIED} returns false.
	 */
	public static boolean verifyPermissions(int[] grantResults) {
		if (grantResults.length < 1) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
