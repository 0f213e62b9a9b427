package com.zalteria.sdk.android.internal.service.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DirectoryUtil {
    private String APP_NAME = "Zalteria";
    private static DirectoryUtil instance = null;
    private static final boolean DBG = false;

    private Context context;

    /**
     * The first context passed is kept for the life of the process; later calls return the same
     * instance and ignore their argument.
     */
    public static DirectoryUtil getInstance(Context ctx) {
        if (instance == null)
            instance = new DirectoryUtil(ctx);
        return instance;
    }

    /**
     * Constructor
     */
    private DirectoryUtil(Context ctx) {
        context = ctx;
    }

    private boolean checkExternalStorageAvailable() {
        // Need to track the status of external storage depending on the defined rules.
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        // Read-only media counts as available here, while the writable check below accepts only
        // MEDIA_MOUNTED.
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            externalStorageAvailable = true;
        }
        return externalStorageAvailable;
    }

    private boolean checkExternalStorageWritable() {
        // Need to track the status of external storage depending on the defined rules.
        boolean externalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageWriteable = true;
        }
        return externalStorageWriteable;
    }

    /**
     * Create directory as per the give directoryName; if the directory already exists, this function does nothing.
     *
     * @param directoryName
     * @return true, if the given directory exists in the storage; otherwise false is returned.
     */
    public boolean createDirectory(final String directoryName) {
        File createMe = new File(directoryName);
        // mkdirs also creates missing parent directories, and the result is then judged by
        // exists() rather than by its return value.
        if (!createMe.isDirectory()) {
            createMe.mkdirs();
        }
        if (createMe.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Verify the existence -> if the given directory does not exist in folder then create the folder.
     */
    private String verifyAndCreateDir(String strDir) {

        File createMe = new File(strDir);
        if (!createMe.isDirectory()) {
            createMe.mkdirs();
        }
        return strDir;
    }

    /**
     * Provide the directory path in the internal storage.
     */
    private String getAPPDirectoryFromInternalStorage() {
        // The path is getFilesDir() followed by "/Zalteria/", always ending in a slash so a file name
        // can be appended directly.
        return context.getFilesDir() + "/" + APP_NAME + "/";
    }

}
