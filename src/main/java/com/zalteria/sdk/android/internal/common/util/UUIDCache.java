package com.zalteria.sdk.android.internal.common.util;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>class UUIDCache</b><br>
 * It helps to get and store the app specific UUID in JSON file.
 */
public class UUIDCache {

    /**
     * Used for retrieve the UUID from stored file.
     *
     * @return Returns <code>String</code>.
     */
    public static String getUUID() {
        // Returns null when the file cannot be read or is not valid JSON. A missing "uuid" key
        // gives "".
        StringBuilder fileOutput = FileUtils.readFile(getUUIDFile(), "UTF-8");
        if (fileOutput == null) {
            return null;
        }
        try {
            JSONObject uuid_obj = new JSONObject(fileOutput.toString());
            return uuid_obj.optString("uuid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Long getTime() {
        StringBuilder fileOutput = FileUtils.readFile(getUUIDFile(), "UTF-8");
        if (fileOutput == null) {
            return null;
        }
        try {
            JSONObject uuid_obj = new JSONObject(fileOutput.toString());
            // A missing or non-numeric "time" gives 0, not null.
            return uuid_obj.optLong("time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Used to check the UUID stored in file.
     *
     * @return <code>true</code> when the file can be read and holds a non-empty UUID.
     */
    public static boolean hasUUID() {
        StringBuilder file_output = FileUtils.readFile(getUUIDFile(), "UTF-8");
        if (file_output == null) {
            return false;
        }
        try {
            JSONObject uuid_obj = new JSONObject(file_output.toString());
            String uuid = uuid_obj.optString("uuid");
            return !TextUtils.isEmpty(uuid);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return false;
    }

    /**
     * Used for storing the UUID in JSON file.
     *
     * @param uuid UUID to be stored.
     */
    public static void writeInFile(String uuid) {
        // Replaces the whole file (no append) with the UUID and the current time in milliseconds.
        try {
            JSONObject uuidObj = new JSONObject();
            uuidObj.put("uuid", uuid);
            uuidObj.put("time", System.currentTimeMillis());
            FileUtils.writeFile(getUUIDFile(), uuidObj.toString(), false);
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static File getUUIDFile() {
        // The file sits in the app's data directory, so ZalteriaSDK must have its application context
        // before any method here is called.
        File applicationDir = new File(ZalteriaSDK.getApplicationContext().getApplicationInfo().dataDir);
        return new File(applicationDir, "app_uuid_cache.json");
    }
}
