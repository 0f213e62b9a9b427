package com.belbelio.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Run-time permission checks for the app's screens. The has...(activity, requestCode) forms
 * return true when everything is granted; otherwise they ask for the missing permissions with
 * that request code (the result comes back to the activity's onRequestPermissionsResult) and
 * return false. A negative request code only checks and never asks. The get...Permissions forms
 * return the missing permissions and leave the asking to the caller.
 */
public class PermissionUtil {

    private static final String[] CONTACTS_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Media access: from Android 13 the media permissions, before it the storage pair.
     */
    private static String[] getStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private static String[] getImageStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static void addMissing(Context context, String[] permissions, List<String> missing) {
        for (String permission : permissions) {
            if (!isGranted(context, permission) && !missing.contains(permission)) {
                missing.add(permission);
            }
        }
    }

    private static List<String> getMissing(Context context, String[]... groups) {
        List<String> missing = new ArrayList<>();
        for (String[] group : groups) {
            addMissing(context, group, missing);
        }
        return missing;
    }

    /**
     * Asks for what is missing when the request code is not negative.
     */
    private static boolean checkOrAsk(Activity activity, int requestCode, String[]... groups) {
        List<String> missing = getMissing(activity, groups);
        if (missing.isEmpty()) {
            return true;
        }
        if (requestCode >= 0) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
        return false;
    }

    /**
     * Reading and writing the address book; both belong to the contacts group.
     */
    public static boolean hasContactsReadPermission(Context context) {
        return getMissing(context, CONTACTS_PERMISSIONS).isEmpty();
    }

    public static boolean hasContactsReadPermission(Activity activity, int requestCode) {
        return checkOrAsk(activity, requestCode, CONTACTS_PERMISSIONS);
    }

    /**
     * Either precise or approximate location is enough.
     */
    public static boolean hasLocationAccessPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasLocationAccessPermission(Activity activity, int requestCode) {
        if (hasLocationAccessPermission(activity)) {
            return true;
        }
        if (requestCode >= 0) {
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, requestCode);
        }
        return false;
    }

    public static boolean hasRecordAudioPermission(Activity activity, int requestCode) {
        return checkOrAsk(activity, requestCode, new String[]{Manifest.permission.RECORD_AUDIO});
    }

    /**
     * The storage access asked for on the first screens.
     */
    public static boolean hasAppInitPermission(Activity activity, int requestCode) {
        return checkOrAsk(activity, requestCode, getStoragePermissions());
    }

    public static boolean hasImageStoragePermission(Context context) {
        return getMissing(context, getImageStoragePermissions()).isEmpty();
    }

    /**
     * The contacts and storage permissions of the first-run permission screen that are still
     * missing. Nothing is asked here.
     */
    public static List<String> askInitScreenPermissions(Activity activity) {
        return getMissing(activity, CONTACTS_PERMISSIONS, getStoragePermissions());
    }

    /**
     * A call needs the microphone, and from Android 12 the Bluetooth connect permission to route
     * audio to a headset.
     */
    public static List<String> getCallPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return getMissing(activity, new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT});
        }
        return getMissing(activity, new String[]{Manifest.permission.RECORD_AUDIO});
    }

    /**
     * Taking a photo with the camera or picking one from the gallery.
     */
    public static List<String> getPhotoPermissions(Activity activity) {
        return getMissing(activity, new String[]{Manifest.permission.CAMERA}, getImageStoragePermissions());
    }

    public static List<String> getRecordAudioPermissions(Activity activity) {
        return getMissing(activity, new String[]{Manifest.permission.RECORD_AUDIO});
    }
}
