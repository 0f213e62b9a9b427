package com.zalteria.sdk.android.internal.innerapi.vyke;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;

public class VykeSettingManger {
    static final private boolean DBG = false;
    static final private String TAG = "VykeSettingManger";

    static final private String PREFS_FILE_NAME = "sdk_vyke_settings";

    private static String CRYPTO_KEY = "vyke_settings";

    // Local storage keys
    private static final String KEY_RATES = "new_rates";

    private SharedPreferences mPrefs;

    private volatile boolean isIAPSupported = false;

    private volatile boolean mHasRates;
    private volatile String mCachedRates;
    private volatile String mCachedSuffix;

    /**
     * Preferences are opened once here, so the SDK application context must be ready before the
     * first getInstance call.
     */
    private VykeSettingManger() {
        mPrefs = ZalteriaSDK.getApplicationContext().getSharedPreferences(PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Commit String setting
     *
     * @param settingKey   setting key
     * @param settingValue setting value
     */
    private void encryptAndCommitString(String settingKey, String settingValue) {
        // Empty keys are dropped silently and nothing is written.
        if (TextUtils.isEmpty(settingKey)) {
            return;
        }

        // commit() writes synchronously and blocks until the value is stored.
        openSharedSettings(ZalteriaSDK.getApplicationContext()).edit()
                .putString(settingKey, settingValue).commit();
    }

    /**
     * Fetch String setting if exists.
     *
     * @param settingKey setting key
     * @return stored value, or null if none
     */
    private String fetchSecuredString(String settingKey) {
        return openSharedSettings(ZalteriaSDK.getApplicationContext()).getString(settingKey,
                null);
    }

    private static VykeSettingManger mInstance;

    public static VykeSettingManger getInstance() {
        if (mInstance == null) {
            mInstance = new VykeSettingManger();
        }
        return mInstance;
    }

    /*
     * SharedPreferences for SDK local storage
     */
    private SharedPreferences openSharedSettings(Context context) {
        // The context argument is ignored; the instance opened in the constructor is always
        // returned.
        return mPrefs;
    }

    /**
     * @return old stored rates info if exists
     */
    public synchronized String getRates(String storageSuffix) {
        // Storage is read on the first call for a suffix, even if nothing is stored, and later
        // calls for the same suffix return the cache. The cache holds one suffix at a time.
        if (!mHasRates || !TextUtils.equals(mCachedSuffix, storageSuffix)) {
            mCachedRates = fetchSecuredString(KEY_RATES + storageSuffix);
            mCachedSuffix = storageSuffix;
            mHasRates = true;
        }
        return mCachedRates;
    }

    public boolean isIAPSupported() {
        return isIAPSupported;
    }

    public void setIAPSupported(boolean isIAPSupported) {
        this.isIAPSupported = isIAPSupported;
    }


    /**
     * Store rates locally and update cache
     *
     * @param pkValue new rates
     */
    public synchronized void storeRates(String storageSuffix, String pkValue) {
        encryptAndCommitString(KEY_RATES + storageSuffix, pkValue);
        // A stored null is cached as "", so getRates then returns "", while a first read of a
        // missing key returns null.
        mCachedRates = (pkValue == null) ? "" : pkValue;
        mCachedSuffix = storageSuffix;
        mHasRates = true;
    }
}
