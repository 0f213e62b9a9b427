package com.belbelio.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltebex.VykeApplication;

/**
 * App-wide key/value settings, kept in the application's default shared preferences file.
 * Writes use apply(), so they reach memory at once and disk in the background.
 */
public class ZalteriaPreferenceUtil {

    private static ZalteriaPreferenceUtil sInstance;

    private final SharedPreferences mPreferences;

    private ZalteriaPreferenceUtil(Context context) {
        // The same file PreferenceManager.getDefaultSharedPreferences would open.
        mPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * Created on first use from the application context, so it needs VykeApplication to be up.
     */
    public static synchronized ZalteriaPreferenceUtil getInstance() {
        if (sInstance == null) {
            sInstance = new ZalteriaPreferenceUtil(VykeApplication.getApplication());
        }
        return sInstance;
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void setBooleanValue(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public int getIntValue(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void setIntValue(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public long getLongValue(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void setLongValue(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public String getStringValue(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    /**
     * A null value removes the key, so a later read returns the caller's default.
     */
    public void setStringValue(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }
}
