package com.belbelio.android.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.jaltebex.VykeApplication;

import java.io.File;

/**
 * Absolute folder paths handed to the SDK configuration (storage, logs) and used for the one-time
 * move out of the shared storage root. Only paths are built; no folder is created here.
 */
public class ConfigurationUtils {

    /**
     * A folder in the app's own external files directory, which needs no storage permission
     * (scoped storage). For example ("AppLog", null) gives ".../files/AppLog" and ("A", "B") gives
     * ".../files/A/B". Without external storage the internal files directory is used.
     */
    public static String constructFolderString(String folderName, String subFolderName) {
        Context context = VykeApplication.getApplication();
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return build(root, folderName, subFolderName);
    }

    /**
     * The same folder under the shared storage root, where versions before scoped storage kept
     * their files.
     */
    public static String constructLegacyFolderString(String folderName, String subFolderName) {
        return build(Environment.getExternalStorageDirectory(), folderName, subFolderName);
    }

    private static String build(File root, String folderName, String subFolderName) {
        File folder = new File(root, folderName);
        if (!TextUtils.isEmpty(subFolderName)) {
            folder = new File(folder, subFolderName);
        }
        return folder.getAbsolutePath();
    }
}
