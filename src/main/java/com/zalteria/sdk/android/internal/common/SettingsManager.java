/*
 * Persists SDK settings in one private SharedPreferences file through a singleton that is created
 * once the SDK's application context exists. Most writes use synchronous commit. The user token,
 * username, country ISO code, customer id, verified email and the SIP and XMPP container fields go
 * through SimpleCrypto with a fixed key. Balance cache, app version, push registration id and
 * flags are stored as plain values. SIP and XMPP containers are flattened into key-value pairs
 * under their own key prefixes, and rebuilt by reading every key the container declares. Username,
 * ISO code, logged-in state and last contact sync time are also held in volatile caches, so each
 * write path must update or reset the cache alongside the stored value.
 */
package com.zalteria.sdk.android.internal.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.model.SipContainer;
import com.zalteria.sdk.android.internal.common.model.UserContainer;
import com.zalteria.sdk.android.internal.common.model.XmppContainer;
import com.zalteria.sdk.android.internal.common.webapi.FEResponseParser;
import com.zalteria.sdk.android.internal.innerapi.model.TransactionHistory;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {

    private static final String TAG = "SettingsManager";

    public static final String IS_NEW_PREF_ENCRYPTION = "is_new_pref_encryption";

    private static final String PREFS_FILE_NAME = "sdk_settings";

    /**
     * Prepended to every SIP container key so its entries share the file with plain keys without
     * colliding; a container key named user would be stored as __sipmap_user.
     */
    private static final String PREFIX_SIP_CONTAINER = "__sipmap_";

    /**
     * Same role as the SIP prefix, for the XMPP container's keys.
     */
    private static final String PREFIX_XMPP_CONTAINER = "__xmppmap_";

    private static SettingsManager mInstance = null;

    /**
     * Passed to every SimpleCrypto call in this class, for encryption, decryption and migration
     * alike, so stored values are only read back correctly with the same key they were written
     * with.
     */
    private static String CRYPTO_KEY = "settings";

    /**
     * Opened once in the constructor; openSharedSettings ignores its Context argument and returns
     * this instance.
     */
    private SharedPreferences mPrefs;

    /**
     * Written through encryptAndCommitString, so the raw preference holds ciphertext rather than
     * the address itself.
     */
    public static final String VERIFIED_EMAIL = "VERIFIED_EMAIL";

    public static final String IS_EMAIL_VERIFIED = "IS_EMAIL_VERIFIED";

    private final static String KEY_USERNAME = "username";

    private final static String KEY_USER_TOKEN = "userToken";

    private final static String KEY_COUNTRY_ISO_CODE = "countryISO";

    private final static String KEY_HAS_USER_LOGGED_IN = "has_UserloggedIn";

    /**
     * Written in plain text by setFCMRegIdByClient and read the same way by getGcmRegistrationId,
     * but blanked through encryptAndCommitString in clearUserData.
     */
    private final static String KEY_GCM_REG_ID = "gcmRegId";

    private final static String KEY_GCM_REG_BY_CLIENT = "gcmRegIdByClient";

    private final static String KEY_C2DM_REGISTRATION_ID = "c2dmId";

    private final static String KEY_LAST_CONTACT_SYNC_TS = "lastContactSync";

    private static final String KEY_CACHED_BALANCE_VALUE = "balanceValue";

    private static final String KEY_CACHED_BALANCE_JSON = "balanceJson";

    private static final String KEY_CACHED_BALANCE_CURRENCY = "balanceCurrency";

    private static final String KEY_CACHED_BALANCE_EXPIRE_DATE = "balanceExpireDate";

    private static final String KEY_CRM_ID = "customerId";

    /**
     * The only entry clearUserData carries across its wipe of the whole file.
     */
    private final static String APP_VERSIONS_DETAILS = "app_version_details";

    private static final String KEY_GCM_HAS_REGISTERED_TO_FES = "gcmRegistered";

    private static final String KEY_C2DM_REGISTERED = "c2dmRegistered";

    /**
     * Holds JSON array text that getTransactionHistoryCache parses into TransactionHistory
     * objects.
     */
    private static final String KEY_FOR_TRANSACTION = "sasTransHistory";

    private static final boolean DBG = false;

    /**
     * Each mHasCached flag says whether the paired mCached field holds a value loaded or stored in
     * this process; while it is false, the getter goes to preferences instead.
     */
    private volatile boolean mHasCachedUsername;

    private volatile boolean mHasCachedUserLogginState;

    private volatile boolean mHasCachedIsoCode;

    private volatile String mCachedUsername;

    private volatile boolean mCachedUserLoggedInState;

    private volatile String mCachedIsoCode;

    /**
     * Long.MIN_VALUE marks the timestamp cache as empty; this class only writes 0 or more, or -1
     * in clearUserData, so no stored value collides with the marker.
     */
    private volatile long mLastContactSyncTs = Long.MIN_VALUE;

    /**
     * Contract for models saved as flat string maps: getKeys lists every field key so retrieval
     * and clearing can walk them even on a freshly created empty instance, getKeyValuePairs
     * supplies the values to save, and updateValuesByMap loads a decrypted map back into the
     * model.
     */
    public interface SettingsContainerInterface {

        public HashMap<String, String> getKeyValuePairs();

        public void updateValuesByMap(HashMap<String, String> map);

        public ArrayList<String> getKeys();
    }

    /**
     * An empty or null key is ignored; commit writes synchronously, so the value is on disk before
     * this method returns.
     */
    public void commitBoolean(String key, boolean booleanValue) {
        if (TextUtils.isEmpty(key))
            return; // quick exit
        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        prefs.edit().putBoolean(key, booleanValue).commit();
    }

    private void commitLong(String key, long longValue) {
        if (TextUtils.isEmpty(key))
            return; // quick exit
        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        prefs.edit().putLong(key, longValue).commit();
    }

    /**
     * The context argument is not used, so every caller shares the preferences instance opened by
     * the constructor.
     */
    private SharedPreferences openSharedSettings(Context context) {
        return mPrefs;
    }

    /**
     * Without an SDK application context, returns whatever instance already exists, which is null
     * before the first successful call; creation waits for the context because the constructor
     * needs it to open the preferences file.
     */
    public static SettingsManager getInstance() {
        if (ZalteriaSDK.getApplicationContext() == null) {
            return mInstance;
        }
        if (null == mInstance) {
            mInstance = new SettingsManager();
        }
        return mInstance;
    }

    private SettingsManager() {
        mPrefs = ZalteriaSDK.getApplicationContext()
                .getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Encrypts each value and writes it under prefix + key through one editor, so a whole
     * container lands in a single commit; stored entries whose keys are absent from the map stay
     * untouched.
     */
    private void saveKeyValues(SharedPreferences prefs, String keyPrefix,
            HashMap<String, String> map) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(keyPrefix + entry.getKey(),
                    SimpleCrypto.encrypt(entry.getValue(), CRYPTO_KEY));
        }
        editor.commit();
    }

    /**
     * A null container is ignored; otherwise its current pairs overwrite the matching SIP-prefixed
     * entries.
     */
    public void storeSipContainer(SipContainer container) {
        if (null == container)
            return;
        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        HashMap<String, String> keyValuePairs = container.getKeyValuePairs();
        saveKeyValues(prefs, PREFIX_SIP_CONTAINER, keyValuePairs);
    }

    public void storeXmppContainer(XmppContainer container) {
        if (null == container)
            return;
        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        HashMap<String, String> keyValuePairs = container.getKeyValuePairs();
        saveKeyValues(prefs, PREFIX_XMPP_CONTAINER, keyValuePairs);
    }

    /**
     * Keys are overwritten with an empty string rather than removed; retrieval reads with a ""
     * default, so a cleared key and a missing key reach decrypt with the same input.
     */
    private void clearKeyValues(SharedPreferences prefs, String keyPrefix, List<String> keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.putString(keyPrefix + key, "");
        }
        editor.commit();
    }

    private void clearSipContainer() {
        // A new container is built only to get the full key list, since clearing needs no stored
        // values.
        ArrayList<String> keys = (new SipContainer()).getKeys();
        clearKeyValues(mPrefs, PREFIX_SIP_CONTAINER, keys);
    }

    public void clearXmppContainer() {
        ArrayList<String> keys = (new XmppContainer()).getKeys();
        clearKeyValues(mPrefs, PREFIX_XMPP_CONTAINER, keys);
    }

    /**
     * Builds an empty container, reads each declared key under the SIP prefix with "" as default,
     * decrypts every value and loads the map back; the result is never null, and
     * hasSipContainerInfo relies on isValid to tell a usable one apart.
     */
    public SipContainer retrieveSipContainer() {
        SipContainer container = new SipContainer();
        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        ArrayList<String> keys = container.getKeys();

        HashMap<String, String> valueMap = new HashMap<String, String>();
        for (String key : keys) {
            String encryptedValue = prefs.getString(PREFIX_SIP_CONTAINER + key, "");
            String valueDecrypted = SimpleCrypto.decrypt(encryptedValue, CRYPTO_KEY);
            valueMap.put(key, valueDecrypted);
        }

        container.updateValuesByMap(valueMap);

        return container;
    }

    /**
     * Same read path as retrieveSipContainer, using the XMPP prefix and container.
     */
    public XmppContainer retrieveXmppContainer() {
        XmppContainer container = new XmppContainer();
        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        ArrayList<String> keys = container.getKeys();

        HashMap<String, String> valueMap = new HashMap<String, String>();
        for (String key : keys) {
            String encryptedValue = prefs.getString(PREFIX_XMPP_CONTAINER + key, "");
            String valueDecrypted = SimpleCrypto.decrypt(encryptedValue, CRYPTO_KEY);
            valueMap.put(key, valueDecrypted);
        }
        container.updateValuesByMap(valueMap);

        return container;
    }

    /**
     * For testing only: reads the user token decrypted the old way.
     */
    public String fetchAuthTokenToTest() {
        return fetchSecuredString(KEY_USER_TOKEN, 1);
    }

    /**
     * For testing only: reads the user token decrypted the new way.
     */
    public String fetchAuthTokenToTestInNewWay() {
        return fetchSecuredString(KEY_USER_TOKEN, 2);
    }

    /**
     * Mode 0 reaches the default decrypt call in the two-argument overload.
     */
    private String fetchSecuredString(String key) {
        return fetchSecuredString(key, 0);
    }

    /**
     * Reads a plain, unencrypted value; null and empty both come back as "", so a missing key and
     * an empty value look the same to callers.
     */
    public String fetchString(String key) {
        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        String value = prefs.getString(key, null);
        if (null != value && value.length() > 0) {
            return value;
        }
        return "";
    }

    /**
     * Reads and decrypts a stored value: mode 2 uses the new decryption, mode 1 the old one,
     * anything else the default.
     */
    private String fetchSecuredString(String key, int revertToOldMethod) {
        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        String encryptedValue = prefs.getString(key, null);

        // Missing or empty values skip decryption and return "", which is also what
        // encryptAndCommitString leaves behind when it is given an empty value.
        if (null != encryptedValue && encryptedValue.length() > 0) {
            if (revertToOldMethod == 2) {
                return SimpleCrypto.decryptNew(encryptedValue, SettingsManager.CRYPTO_KEY);
            } else {
                if (revertToOldMethod == 1) {
                    return SimpleCrypto.decryptOnlyOldWay(encryptedValue,
                            SettingsManager.CRYPTO_KEY);
                }

            }
            // Reached for every mode other than 1 and 2, including the 0 used by the one-argument
            // overload.
            return SimpleCrypto.decrypt(encryptedValue, CRYPTO_KEY);
        }
        return "";
    }

    /**
     * All four encrypted user values are read with the old decryption before any is rewritten,
     * then each is stored again through encryptAndCommitString with the current encryption. The
     * plain balance cache entries are blanked instead of converted, and the SIP and XMPP entries
     * are migrated last.
     */
    public void migrateToNewEncryption() {
        String customerId = fetchSecuredString(KEY_CRM_ID, 1);
        String username = fetchSecuredString(KEY_USERNAME, 1);
        String countryISOCode = fetchSecuredString(KEY_COUNTRY_ISO_CODE, 1);
        String userToken = fetchSecuredString(KEY_USER_TOKEN, 1);
        // Now we have all required data
        encryptAndCommitString(KEY_CRM_ID, customerId);
        encryptAndCommitString(KEY_USERNAME, username);
        encryptAndCommitString(KEY_COUNTRY_ISO_CODE, countryISOCode);
        encryptAndCommitString(KEY_USER_TOKEN, userToken);
        // The balance cache is plain text, so it is emptied here rather than re-encrypted.
        saveString(KEY_CACHED_BALANCE_VALUE, "");
        saveString(KEY_CACHED_BALANCE_JSON, "");
        saveString(KEY_CACHED_BALANCE_CURRENCY, "");
        saveString(KEY_CACHED_BALANCE_EXPIRE_DATE, "");
        // Lets start migreating sip and xmpp
        migrateSipCredentials();
        migrateXMPPCredentials();
    }

    /**
     * Decrypts every SIP key with the old method and rewrites it with the current encrypt, all in
     * one editor commit; keys never stored are read with a "" default and still written, so every
     * declared key exists afterwards.
     */
    public void migrateSipCredentials() {
        SipContainer sipContainer = new SipContainer();
        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        List<String> List = sipContainer.getKeys();
        for (String key : List) {
            String encryptedValue = prefs.getString(PREFIX_SIP_CONTAINER + key, "");
            String value = SimpleCrypto.decryptOnlyOldWay(encryptedValue, CRYPTO_KEY);
            editor.putString(PREFIX_SIP_CONTAINER + key, SimpleCrypto.encrypt(value, CRYPTO_KEY));
        }
        editor.commit();
    }

    /**
     * Same conversion as migrateSipCredentials, applied to the XMPP prefix and container keys.
     */
    public void migrateXMPPCredentials() {
        XmppContainer xmppContainer = new XmppContainer();
        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        List<String> MitList = xmppContainer.getKeys();
        for (String key : MitList) {
            String encryptedValue = prefs.getString(PREFIX_XMPP_CONTAINER + key, "");
            String value = SimpleCrypto.decryptOnlyOldWay(encryptedValue, CRYPTO_KEY);
            editor.putString(PREFIX_XMPP_CONTAINER + key, SimpleCrypto.encrypt(value, CRYPTO_KEY));
        }
        editor.commit();
    }

    /**
     * Not cached, unlike the username; each call reads and decrypts the stored value.
     */
    public String getUserToken() {

        return fetchSecuredString("userToken");
    }

    /**
     * An empty or null token is stored as "" without being encrypted.
     */
    public void setUserToken(String token) {
        encryptAndCommitString("userToken", token);
    }

    /**
     * Stores the username encrypted and caches it.
     */
    public void storeUsername(String username) {
        encryptAndCommitString(KEY_USERNAME, username);
        // A null argument is cached as "", matching what fetchSecuredString returns for the blank
        // value stored by encryptAndCommitString.
        mCachedUsername = (username == null ? "" : username);
        mHasCachedUsername = true;
    }

    /**
     *
     * @return Username of the user if stored, otherwise an empty string
     */
    public String getUsername() {
        // The first call decrypts from preferences and caches the result, "" included, so later
        // calls skip the read until storeUsername or clearUserData touches the cache.
        if (!mHasCachedUsername) {
            mCachedUsername = fetchSecuredString(KEY_USERNAME);
            mHasCachedUsername = true;
        }
        return mCachedUsername;
    }

    /**
     * Check if a user has already logged in
     *
     * @return
     */
    public boolean hasUserLoggedIn() {
        // Reads the stored flag whenever the cache flag is false; only setUserLogged sets that
        // flag, so until it runs each call goes to preferences.
        if (!mHasCachedUserLogginState) {
            mCachedUserLoggedInState = fetchBoolean(KEY_HAS_USER_LOGGED_IN);
        }
        return mCachedUserLoggedInState;
    }

    /**
     * Drops only the cached state and keeps the stored flag, so the next hasUserLoggedIn call
     * returns whatever was last committed.
     */
    public void forceUserCacheLogout() {
        mHasCachedUserLogginState = false;

    }

    /**
     * Reads and decrypts the whole container just to test it.
     */
    public boolean hasSipContainerInfo() {
        return retrieveSipContainer().isValid();
    }

    public boolean hasXmppContainerInfo() {
        return retrieveXmppContainer().isValid();
    }

    /**
     * Fetches a stored boolean value.
     *
     * @param key
     * @return the stored value, false if the key is empty or not stored.
     */
    public boolean fetchBoolean(final String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return openSharedSettings(ZalteriaSDK.getApplicationContext()).getBoolean(key, false);
    }

    /**
     * The cache keeps the argument exactly as given, so a null argument is cached as null while
     * the stored value becomes "".
     */
    public void setIsoCode(String phone) {
        encryptAndCommitString(KEY_COUNTRY_ISO_CODE, phone);
        mCachedIsoCode = phone;
        mHasCachedIsoCode = true;
    }

    /**
     * The first call decrypts from preferences and caches the result, as getUsername does.
     */
    public String getIsoCode() {
        if (mHasCachedIsoCode) {
            return mCachedIsoCode;
        }
        mCachedIsoCode = fetchSecuredString(KEY_COUNTRY_ISO_CODE);
        mHasCachedIsoCode = true;
        return mCachedIsoCode;
    }

    /**
     * Commits the flag before updating the cache, and setting the cache flag makes hasUserLoggedIn
     * stop reading preferences.
     */
    public void setUserLogged(boolean loggedIn) {
        commitBoolean(KEY_HAS_USER_LOGGED_IN, loggedIn);
        mCachedUserLoggedInState = loggedIn;
        mHasCachedUserLogginState = true;
    }

    /**
     * Clear all user related data
     */
    public void clearUserData() {
        setUserLogged(false);
        // The app version must be read before the clear below so it can be written back
        // afterwards.
        String appVersion = SettingsManager.getInstance().getAppVersionDetails();
        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        // apply updates the in-memory preferences at once and writes to disk later; the writes
        // that follow all use commit.
        prefs.edit().clear().apply();
        setAppVersionDetails(appVersion);
        /** balance data */
        storeBalanceCurrency("");
        clearBalanceExpireDate();
        storeBalanceValue("");
        /** User related data */
        storeUsername("");
        setCustomerId("");
        setIsoCode("");
        setUserToken("");
        clearSipContainer();
        clearXmppContainer();
        // Stores 0 and caches it here; the -1 committed further down then replaces the stored
        // value.
        setLastContactSyncTimestamp(0);

        /** other */
        encryptAndCommitString(KEY_USERNAME, "");
        encryptAndCommitString(KEY_USER_TOKEN, "");
        encryptAndCommitString(KEY_CRM_ID, "");
        encryptAndCommitString(KEY_COUNTRY_ISO_CODE, "");
        saveString(KEY_CACHED_BALANCE_VALUE, "");
        saveString(KEY_CACHED_BALANCE_JSON, "");
        saveString(KEY_CACHED_BALANCE_CURRENCY, "");
        encryptAndCommitString(KEY_GCM_REG_ID, "");
        commitBoolean(KEY_HAS_USER_LOGGED_IN, false);
        commitBoolean(KEY_GCM_HAS_REGISTERED_TO_FES, false);
        // After the cache reset below, getLastContactSyncTimestamp loads this -1 from storage,
        // because setLastContactSyncTimestamp would ignore a negative value.
        commitLong(KEY_LAST_CONTACT_SYNC_TS, -1);
        // Resetting the flags makes the next getters reload from preferences instead of serving
        // values cached before the clear.
        mHasCachedUserLogginState = false;
        mCachedUserLoggedInState = false;
        mHasCachedUsername = false;
        mCachedUsername = "";
        mHasCachedIsoCode = false;
        mCachedIsoCode = "";
        mLastContactSyncTs = Long.MIN_VALUE;

    }

    /**
     * Fetches the saved long value. If not stored returns 0.
     *
     * @param key
     * @return
     */
    private long fetchLong(final String key) {
        // An empty key also gives 0, the same as a key that was never stored.
        if (TextUtils.isEmpty(key)) {
            return 0l;
        }
        return openSharedSettings(ZalteriaSDK.getApplicationContext()).getLong(key, 0);
    }

    /**
     * Save string value
     *
     * @param key
     * @param keyString
     */
    public void saveString(final String key, final String keyString) {
        // Stores the value as given, with no encryption and no key check; a null value is passed
        // straight to putString.
        openSharedSettings(ZalteriaSDK.getApplicationContext()).edit().putString(key, keyString)
                .commit();
    }

    /**
     * An empty key is ignored; empty or null values are stored as "" without calling the cipher,
     * and fetchSecuredString reads that as absent.
     */
    private void encryptAndCommitString(final String key, final String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        String valueToBeSaved = "";
        if (TextUtils.isEmpty(value)) {
            valueToBeSaved = "";
        } else {
            valueToBeSaved = SimpleCrypto.encrypt(value, CRYPTO_KEY);
        }
        prefs.edit().putString(key, valueToBeSaved).commit();
    }

    /**
     * Save integer values.
     *
     * @param keyName
     * @param keyInteger
     */
    public void saveInteger(final String keyName, int keyInteger) {
        if (TextUtils.isEmpty(keyName)) {
            return;
        }
        openSharedSettings(ZalteriaSDK.getApplicationContext()).edit().putInt(keyName, keyInteger)
                .commit();
    }

    /**
     * Gets a stored integer from the persistent storage.
     *
     * @param keyName
     * @return the stored value, 0 if the key is empty
     */
    public int fetchInteger(final String keyName, int defaultValue) {
        // An empty key returns 0, not defaultValue; defaultValue is only used when a non-empty key
        // has nothing stored.
        if (TextUtils.isEmpty(keyName)) {
            return 0;
        }
        return openSharedSettings(ZalteriaSDK.getApplicationContext()).getInt(keyName,
                defaultValue);
    }

    public String getDeviceID() {
        return DeviceUuidHelper.getDeviceUuid();
    }

    /**
     * To save the customer id in the persistent storage.
     *
     * @param id
     */
    public void setCustomerId(String id) {
        encryptAndCommitString(KEY_CRM_ID, id);
    }

    /**
     * To get the customer id from the persistent storage.
     *
     * @return
     */
    public String getCustomerId() {
        return fetchSecuredString(KEY_CRM_ID);
    }

    /**
     *
     *
     * @return app version details
     */
    public String getAppVersionDetails() {
        return fetchString(APP_VERSIONS_DETAILS);
    }

    /**
     * To set app version details
     *
     * @param version
     */
    public void setAppVersionDetails(String version) {
        saveString(APP_VERSIONS_DETAILS, version);
    }

    /**
     * For setting fcm reg id which is registered by client
     *
     * @param regId
     */
    public void setFCMRegIdByClient(String regId) {
        // An empty id leaves stored state unchanged; otherwise the plain-text id and the by-client
        // flag go out in one commit, under the key that getGcmRegistrationId reads.
        if (TextUtils.isEmpty(regId)) {
            return;
        }
        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_GCM_REG_BY_CLIENT, true);
        edit.putString(KEY_GCM_REG_ID, regId == null ? "" : regId);
        edit.commit();
    }

    /**
     * Returns cached balance Json objects
     *
     * @return json string of balance object which is saved with {@link #setBalanceJson(String)}
     */
    public String getBalanceJson() {
        return fetchString(KEY_CACHED_BALANCE_JSON);
    }

    /**
     * Gets the last contact synced timestamp.
     *
     * @return
     */
    public long getLastContactSyncTimestamp() {
        // Copied to a local so the marker check and the return use the same read of the volatile
        // field.
        long lastContactSyncTs = mLastContactSyncTs;
        if (Long.MIN_VALUE != lastContactSyncTs) {
            return lastContactSyncTs;
        }
        mLastContactSyncTs = fetchLong(KEY_LAST_CONTACT_SYNC_TS);
        return mLastContactSyncTs;
    }

    /**
     * saves the contact synced timestamp.
     *
     * @param lastContactSyncTimestamp
     */
    public void setLastContactSyncTimestamp(long lastContactSyncTimestamp) {
        // Negative values are ignored and leave storage and cache unchanged; for example, -5
        // changes nothing, while 0 is stored and cached.
        if (lastContactSyncTimestamp >= 0) {
            commitLong(KEY_LAST_CONTACT_SYNC_TS, lastContactSyncTimestamp);
            mLastContactSyncTs = lastContactSyncTimestamp;
        }
    }

    /**
     * Retrieve the Balance from cache
     *
     * @return
     */
    public String retriveBalanceValue() {
        return fetchString(KEY_CACHED_BALANCE_VALUE);
    }

    /**
     * Store Balance to cache
     *
     * @param value
     */
    public void storeBalanceValue(String value) {
        saveString(KEY_CACHED_BALANCE_VALUE, value);
    }

    /**
     * Retrieve currency from cache
     *
     * @return
     */
    public String retriveBalanceCurrency() {
        return fetchString(KEY_CACHED_BALANCE_CURRENCY);
    }

    /**
     * Store Currency to cache
     *
     * @param value
     */
    public void storeBalanceCurrency(String value) {
        saveString(KEY_CACHED_BALANCE_CURRENCY, value);
    }

    /**
     * The value is epoch-millisecond text written by storeBalanceExpireDate; empty text gives
     * null, "12345" gives new Date(12345), and text such as "abc" throws NumberFormatException,
     * which is caught so the method returns null.
     */
    public Date retriveBalanceExpireDate() {
        try {
            Date balanceExpireDate = null;
            String balanceExpireDateString = fetchString(KEY_CACHED_BALANCE_EXPIRE_DATE);
            if (TextUtils.isEmpty(balanceExpireDateString)) {
                return null;
            } else {
                long dateInLong = Long.valueOf(balanceExpireDateString);
                balanceExpireDate = new Date(dateInLong);
                return balanceExpireDate;
            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A null date leaves the previous value in place; clearing goes through clearBalanceExpireDate
     * instead.
     */
    public void storeBalanceExpireDate(Date date) {
        if (date == null)
            return;

        saveString(KEY_CACHED_BALANCE_EXPIRE_DATE, String.valueOf(date.getTime()));
    }

    private void clearBalanceExpireDate() {
        saveString(KEY_CACHED_BALANCE_EXPIRE_DATE, "");
    }

    /**
     * Null is ignored, so the cached JSON is only blanked through saveString or the wipe in
     * clearUserData.
     */
    public void setBalanceJson(String jsonModel) {
        if (jsonModel == null) {
            return;
        }
        saveString(KEY_CACHED_BALANCE_JSON, jsonModel);
    }

    /**
     * Plain read with a "" default; the blank that clearUserData writes through
     * encryptAndCommitString is stored as "" and reads the same way.
     */
    public String getGcmRegistrationId() {
        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        return prefs.getString(KEY_GCM_REG_ID, "");
    }

    public void setVerifiedEmail(String email) {
        encryptAndCommitString(VERIFIED_EMAIL, email);
    }

    /**
     * Reads with mode 2 of fetchSecuredString, the new decryption, not the default path that other
     * getters use.
     */
    public String verifiedEmail() {
        return fetchSecuredString(VERIFIED_EMAIL, 2);
    }

    public void setIsEmailVerified(boolean isGmailVerified) {
        commitBoolean(IS_EMAIL_VERIFIED, isGmailVerified);
    }

    /**
     * Fetches the key IS_EMAIL_VERIFIED.
     */
    public boolean isEmailVerified() {
        return fetchBoolean(IS_EMAIL_VERIFIED);
    }

    /**
     * Builds the container from stored values, then replaces its country ISO with the argument.
     */
    public UserContainer getUserContainer(String phoneNumber) {
        UserContainer container = getUserContainer();
        container.setCountryISO(phoneNumber);
        return container;
    }

    /**
     * The username fills both of the first two constructor arguments, the third is the fixed
     * string "standard", and the pin code is always null.
     */
    public UserContainer getUserContainer() {
        String username = getUsername();
        String countryISO = getIsoCode();
        String usertoken = getUserToken();
        String crmId = getCustomerId();
        String pinCodeString = null;
        return new UserContainer(username, username, "standard", countryISO,
                pinCodeString, usertoken, crmId);
    }

    /**
     * Parses the stored JSON array and maps each element to a TransactionHistory through
     * FEResponseParser, in array order; a missing key or a JSONException gives an empty list
     * instead.
     */
    public ArrayList<TransactionHistory> getTransactionHistoryCache() {
        String transHistSerial = mPrefs.getString(KEY_FOR_TRANSACTION, null);
        if (transHistSerial == null) {
            return new ArrayList<TransactionHistory>(0);
        }
        try {
            JSONArray objJSonArr = new JSONArray(transHistSerial);
            ArrayList<TransactionHistory> historyPages = new ArrayList<TransactionHistory>();

            for (int i = 0, size = objJSonArr.length(); i < size; i++) {
                JSONObject jobs = objJSonArr.getJSONObject(i);
                TransactionHistory page = FEResponseParser.mapJsonToObject(
                        jobs, TransactionHistory.class);
                historyPages.add(page);
            }
            return historyPages;
        } catch (JSONException e) {
            return new ArrayList<TransactionHistory>(0);

        }
    }
}
