/*
 * Boots and manages the SDK at run time from static state: it loads a native library, records the
 * app start time and version history, prepares storage folders, the web API client and the
 * database, and starts the background service and IM for a registered user. Process lifecycle
 * changes, seen through ProcessLifecycleOwner or reported by the UI, reach notifyAppState. There,
 * a logged-in user's service either moves to a foreground service during a call or is stopped six
 * seconds after going to background, and login is forced again on return. Configuration setters
 * write into the shared configuration from ZKConfigHelper, creating missing sections on demand, or
 * pass folder and gallery options to file storage. startWithConfig needs ZalteriaSDK's application
 * context to be available.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zalteria.sdk.android.ZKSDKConfiguration;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.call.ZKSipProcessHandler;
import com.zalteria.sdk.android.internal.common.ResFileBroker;
import com.zalteria.sdk.android.internal.common.ServiceCommander;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.im.ZKIMProcessHandler;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.internal.service.PhoneNumberVerifier;
import com.zalteria.sdk.android.internal.work.ZKWorkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InnerZalteriaSDK {
    static {
        // The static initializer loads the native library named jeventsip the first time the class
        // is used, so touching any member needs that library packaged for the device; if it is
        // absent, an UnsatisfiedLinkError is thrown here.
        System.loadLibrary("jeventsip");
    }

    /**
     * Wall-clock milliseconds set at the start of startWithConfig and 0 until then; volatile so
     * that getAppStartedTs sees the write from any thread.
     */
    private static volatile long mAppStartedTs = 0;
    /**
     * Cache for getFirstInstallTime, where -1 means not yet loaded; clearFirstInstallTime puts it
     * back to -1.
     */
    private static long mInstallTimeInMilliSecond = -1L;
    private static final String TAG = "[SDK] -"+InnerZalteriaSDK.class.getSimpleName();
    /**
     * Settings key under which the first install time is stored as a decimal string of
     * milliseconds.
     */
    public final static String FIRST_INSTALL_TIME_KEY = "first_install_time_key";

    public static final boolean DBG_LOG = false;

    /**
     * Timer of the pending delayed service stop, or null when none is scheduled.
     */
    private static Timer imKillTimer;

    private static Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    /**
     * Set true only by updateFirstInstall and reset by clearFirstInstallTime; read through
     * isFirstTime.
     */
    private static boolean IS_FIRST_TIME = false;
    /**
     * Set true by updateVersionDetails when the installed version code is higher than the stored
     * one, and not reset anywhere in this class.
     */
    private static boolean isAppUpdated = false;

    //Flag to know whether UI is handling lifecycle or not
    private static boolean isUIHandlingLifeCycle = false;

    /**
     * Writes the first version record: a "current" object with code, name, state "Installed" and
     * time, plus a "versions" array holding that same object. A JSONException only prints a stack
     * trace and leaves the setting unwritten.
     */
    private static void addNewVersionDetails(int versionCode, String versionName) {
        JSONObject versionJson = new JSONObject();
        JSONObject currentVersion = new JSONObject();
        try {
            currentVersion.put("code", versionCode);
            currentVersion.put("name", versionName);
            currentVersion.put("state", "Installed");
            currentVersion.put("time", System.currentTimeMillis());

            versionJson.put("current", currentVersion);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(currentVersion);
            versionJson.put("versions", jsonArray);

            SettingsManager.getInstance().setAppVersionDetails(versionJson.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending delayed service stop so the service keeps running; does nothing when no
     * timer is pending.
     */
    public static void cancelKillBackgroundServiceTimer() {
        if(imKillTimer != null) {
            imKillTimer.cancel();
            imKillTimer = null;
        }
    }

    /**
     * Checks the auth token saved the old way. If it is still valid, the preferences are
     * migrated to the new encryption; otherwise the token saved the new way is checked.
     */
    private static void checkMigrationInAuthWay() {
        String lastSavedAuth = SettingsManager.getInstance().fetchAuthTokenToTest();
        // No token saved the old way means there is nothing to migrate, so only the new-way token
        // is tested.
        if(TextUtils.isEmpty(lastSavedAuth)) {
            checkNewEncryption();
            return;
        }

        // Valid here only means the token JSON has an "expire" string that parses; after migration
        // the flag stops migrateEncryption from running these checks on later starts.
        if(isValidAuth(lastSavedAuth)) {
            SettingsManager.getInstance().migrateToNewEncryption();
            SettingsManager.getInstance().commitBoolean("is_new_pref_encryption", true);
        } else {
            checkNewEncryption();
        }
    }

    private static boolean checkNewAuthWayIsValid() {
        // Missing or empty new-way token gives false without parsing.
        String lastSavedAuth = SettingsManager.getInstance().fetchAuthTokenToTestInNewWay();
        if(TextUtils.isEmpty(lastSavedAuth)) {
            return false;
        }
        return isValidAuth(lastSavedAuth);
    }

    private static void checkNewEncryption() {
        // If the new-way token also fails, the flag stays unset and migrateEncryption repeats the
        // whole check on the next start.
        if(checkNewAuthWayIsValid()) {
            SettingsManager.getInstance().commitBoolean("is_new_pref_encryption", true);
        }
    }

    protected static void clearFirstInstallTime() {
        // Resets the cache and first-time flag and clears the stored value, so the next
        // getFirstInstallTime call falls back to the current time.
        mInstallTimeInMilliSecond =-1L;
        IS_FIRST_TIME = false;
        SettingsManager.getInstance().saveString(FIRST_INSTALL_TIME_KEY, "");
    }

    public static void enableCustomInitialChatSync() {
        ZKSDKConfiguration zkConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        // Every configuration setter here becomes a no-op when ZKConfigHelper has no configuration
        // loaded.
        if(zkConfig == null) return;
        getIMConfig(zkConfig).disableInitialArchiveFetch();
    }

    public static long getAppStartedTs() {
        return mAppStartedTs;
    }

    private static ZKSDKConfiguration.Call getCallConfig(ZKSDKConfiguration config) {
        // Creates and attaches an empty call section when absent, so later setters change the same
        // object held by the configuration.
        ZKSDKConfiguration.Call call = config.getCall();
        if(call == null) {
            call = new ZKSDKConfiguration.Call();
            config.setCallConfig(call);
        }
        return call;
    }

    public static long getFirstInstallTime() {
        // Loads once per process; later calls return the cache. When nothing is stored, the
        // current time is cached but not saved. Example: stored "1500" gives 1500; no stored value
        // at time 5000 gives 5000 now and on later calls, until clearFirstInstallTime runs or the
        // process ends.
        if (mInstallTimeInMilliSecond== -1) {
            String installTime = SettingsManager.getInstance().fetchString(FIRST_INSTALL_TIME_KEY);
            if(TextUtils.isEmpty(installTime)) {
                mInstallTimeInMilliSecond = System.currentTimeMillis();
            } else {
                mInstallTimeInMilliSecond = Long.parseLong(installTime);
            }
        }

        return mInstallTimeInMilliSecond;
    }

    private static ZKSDKConfiguration.IM getIMConfig(ZKSDKConfiguration config) {
        // Same create-and-attach as getCallConfig, for the IM section that all IM setters share.
        ZKSDKConfiguration.IM im = config.getIm();
        if(im == null) {
            im = new ZKSDKConfiguration.IM();
            config.setIMConfig(im);
        }
        return im;
    }

    private static ZKSDKConfiguration.Storage getStorage(ZKSDKConfiguration config) {
        // Same create-and-attach for the storage section used by setS3Credentials.
        ZKSDKConfiguration.Storage storage = config.getStorage();
        if(storage == null) {
            storage = new ZKSDKConfiguration.Storage();
            config.setStorageConfig(storage);
        }
        return storage;
    }

    /**
     * Reads the bundled third-party licenses text.
     * @return the licenses text, or an empty string if it cannot be read
     */
    public static String getThirdPartyLicensesString() {
        try {
            InputStream inputStream = ResFileBroker.getThirdPartyLicenseInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // Starts with room for 3*16*1024 = 49152 characters; longer text just grows the
            // builder.
            StringBuilder licensesBuilder = new StringBuilder(3*16*1024);
            // readLine strips line terminators, so each line is re-joined with "\n": "\r\n"
            // endings become "\n" and the last line also ends with one.
            while ((line = reader.readLine()) != null) {
                licensesBuilder.append(line).append("\n");
            }
            return licensesBuilder.toString();
        } catch (IOException ioException) {
            // Any text already read before the IOException is dropped.
            return "";
        }
    }

    public static void initFileDirs() {
        String userFolder = ZKFileStorage.getUserExternalBaseFolder();
        // A null or empty path skips folder creation; the result of mkdirs is not checked, so a
        // failed creation goes unnoticed here.
        if(userFolder!= null && userFolder.length()>0) {
            File file = new File(userFolder);
            boolean exist = file.isDirectory();
            if(!exist) {
                file.mkdirs();
            }
        }
    }

    public static boolean isAppBupdated() {
        // False on first install, on an unchanged version and on a lower installed version.
        return isAppUpdated;
    }

    public static boolean isAppInForeground() {
        // Only STARTED or RESUMED count, so a process whose lifecycle is merely CREATED reports
        // false.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public static boolean isAppInOnCreate() {
        // True for CREATED, STARTED or RESUMED; false only while the process lifecycle is
        // INITIALIZED or DESTROYED.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED);
    }

    static boolean isFirstTime() {
        return IS_FIRST_TIME;
    }

    private static boolean isValidAuth(final String customJSON) {
        try {
            // optString yields "" for a missing key, so an absent "expire" fails the same way as
            // an empty one.
            final String expire = new JSONObject(customJSON).optString("expire");
            if(TextUtils.isEmpty(expire)) {
                return false;
            }
            // The expiry must match this pattern with a literal T and Z; only whether it parses is
            // tested, the parsed time is not compared with now.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            try {
                sdf.parse(expire);
                return true;
            } catch (ParseException parseException) {
                // A parse failure or malformed JSON is printed and the token counts as invalid.
                parseException.printStackTrace();
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return false;
    }

    private static void killBackgroundServiceWithDelay() {
        // Cancelling any earlier timer first keeps at most one delayed stop pending.
        cancelKillBackgroundServiceTimer();
        imKillTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread after 6000 ms; checking the lifecycle again here
                // lets an app that came back to foreground within those 6 seconds keep its
                // service.
                if(!isAppInForeground()) {
                    final Context appContext = ZalteriaSDK.getApplicationContext();
                    ServiceCommander.killService(appContext);
                    WatchDogUtility.stopWatchDogForPlingmService(appContext);
                }
            }
        };
        imKillTimer.schedule(timerTask,6000);
    }

    static void killZalteriaService() {
        // Stops the service and its watchdog immediately, without the delay or foreground check of
        // killBackgroundServiceWithDelay.
        final Context appContext = ZalteriaSDK.getApplicationContext();
        ServiceCommander.killService(appContext);
        WatchDogUtility.stopWatchDogForPlingmService(appContext);
    }

    private static void migrateEncryption() {
        final boolean isEncryptionChanged = SettingsManager.getInstance().fetchBoolean("is_new_pref_encryption");
        // Once the flag is true, the token checks are skipped on every later start.
        if(isEncryptionChanged) {
            return;
        }

        checkMigrationInAuthWay();
    }

    public static void notifyAppInBackground() {
        // Records that the UI reports lifecycle changes through this method and
        // notifyAppInForeground.
        isUIHandlingLifeCycle = true;
        notifyAppState(true);

        // Delete the temporary encrypted attachment folder
        EncryptionUtil.deleteAttachmentTempEncFolder();
    }

    public static void notifyAppInForeground() {
        isUIHandlingLifeCycle = true;
        notifyAppState(false);

        // Legacy file encryption waits until the user no longer needs registration.
        if(ZKAccountManagerImpl.getInstance().userNeedsRegistration()) {
            return;
        }

        // existing files which are saved in plain text, better to be encrypted
        ZKFileStorage.encryptAllLegacyFiles();
    }

    /**
     * Handles a change of the app state.
     * @param isBackground true when the app went to background, false when it came to foreground
     */
    static void notifyAppState(final boolean isBackground) {
        if(isBackground) {
            // Background with a logged-in user: during a call the work foreground service is
            // started and no stop is scheduled; otherwise the delayed stop is scheduled and
            // background sync work starts when enabled. Without a login, only a running phone
            // number verification is stopped.
            if(SettingsManager.getInstance().hasUserLoggedIn()) {
                if (ZKSipProcessHandler.getInstance().isInCall()) {
                    ServiceCommander.startWorkForegroundService(ZalteriaSDK.getApplicationContext());
                } else {
                    killBackgroundServiceWithDelay();
                    if (ZKConfigHelper.getInstance().isBackgroundSyncEnabled()) {
                        ZKWorkManager workManager = new ZKWorkManager();
                        workManager.startWork();
                    }
                }
            } else {
                if (PhoneNumberVerifier.isVerifying()) {
                    PhoneNumberVerifier.stopActionVerify(ZalteriaSDK.getApplicationContext());
                }
            }
        } else {
            // Foreground with a logged-in user cancels background sync work, stops the work
            // foreground service unless a call is active, then forces login and IM and SIP start.
            // A pending delayed stop is not cancelled here; the timer task's own foreground check
            // covers it.
            if(SettingsManager.getInstance().hasUserLoggedIn()) {
                if (ZKConfigHelper.getInstance().isBackgroundSyncEnabled()) {
                    ZKWorkManager workManager = new ZKWorkManager();
                    workManager.cancelWork();
                }
                if (!ZKSipProcessHandler.getInstance().isInCall())
                    ServiceCommander.stopWorkForegroundService(ZalteriaSDK.getApplicationContext());
                ZKAccountManagerImpl.getInstance().forceLoginAndStartIMAndSIP(3);
            }
        }
    }

    /**
     * Sets whether a connecting tone is played for outgoing VoIP calls.
     * @param playAsRinging true to play the connecting tone
     */
    public static void playConnectingToneForVoIPCalls(boolean playAsRinging) {
        ZKSDKConfiguration zkConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if(zkConfig == null) return;
        // Goes to the lazily created call section.
        getCallConfig(zkConfig).playConnectingToneForVoIPCalls(playAsRinging);
    }

    /**
     * Set the number of messages to be fetched in one batch from archive.
     * @param countToFetch number of messages to be fetched in a query
     */
    public static void setArchiveMessageFetchAccount(final int countToFetch) {
        ZKSDKConfiguration zkConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if(zkConfig == null) return;
        // Goes to the IM section, created if missing.
        getIMConfig(zkConfig).setCountToFetchArchiveMessages(countToFetch);
    }

    /**
     * Sets a custom backend URL and port.
     *
     * @param domain custom backend URL
     * @param port custom backend port
     */
    public static void setBackendConfig(String domain, String port) {
        ZKSDKConfiguration zkConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if(zkConfig == null) return;
        // Unlike the other setters, the domain section is used as returned, with no empty section
        // created in its place.
        ZKSDKConfiguration.Domain domainConfig = zkConfig.getDomain();
        domainConfig.setCustomUrl(domain);
        domainConfig.setCustomPort(port);
    }

    /**
     * Set the Image folder name
     *
     * @param subfolderName this is a SUB folder name of the Image folder.
     */
    public static void setCustomizedImageFolderName(final String subfolderName) {
        // Folder names are held by ZKFileStorage, except the profile folder below, which goes to
        // ProfileImageHandler.
        ZKFileStorage.setCustomizedImageFolderName(subfolderName);
    }

    /**
     * Set the Profile image folder name
     *
     * @param subfolderName this is a SUB folder name of the Profile image folder.
     */
    public static void setCustomizedProfileFolderName(final String subfolderName) {
        // Passed to ProfileImageHandler rather than ZKFileStorage.
        ProfileImageHandler.setCustomizedProfileFolderName(subfolderName);
    }

    /**
     * Set the Profile image folder name
     *
     * @param subfolderName this is a SUB folder name of Profile image.
     */
    public static void setCustomizedProfileImageFolderName(final String subfolderName) {
        ZKFileStorage.setCustomizedProfileImageFolderName(subfolderName);
    }

    /**
     * Set the Profile thumbnail folder name
     *
     * @param subfolderName this is a SUB folder name.
     */
    public static void setCustomizedProfileThumbnailFolderName(final String subfolderName) {
        ZKFileStorage.setCustomizedProfileThumbnailFolderName(subfolderName);
    }

    /**
     * Set the Profile voice mail folder name
     *
     * @param subfolderName this is a SUB folder name of Profile voice mail.
     */
    public static void setCustomizedProfileVoiceMailFolderName(final String subfolderName) {
        ZKFileStorage.setCustomizedProfileVoiceMailFolderName(subfolderName);
    }

    /**
     * Set the Video folder name
     *
     * @param subfolderName this is a SUB folder name of Video.
     */
    public static void setCustomizedVideoFolderName(final String subfolderName) {
        ZKFileStorage.setCustomizedVideoFolderName(subfolderName);
    }

    public static void setExposeImageFolderToGalleryOrNot(final boolean value) {
        // Passed unchanged to ZKFileStorage, which keeps the gallery exposure choice for images.
        ZKFileStorage.setExposeImageFolderToGalleryOrNot(value);
    }

    public static void setExposeVideoFolderToGalleryOrNot(final boolean value) {
        // Same for videos.
        ZKFileStorage.setExposeVideoFolderToGalleryOrNot(value);
    }


    public static void setExternalStorageFolder(final String externalStorageFolder) {
        // Passed unchanged to ZKFileStorage.
        ZKFileStorage.setExternalStorageFolder(externalStorageFolder);
    }

    public static void setLogStorageFolder(final String logStorageFolder) {
        ZKFileStorage.setLogStorageFolder(logStorageFolder);
    }

    public static void setPackageNameForLog(boolean value) {
        ZKFileStorage.setPackageNameForLog(value);
    }

    public static void setS3Credentials(final String accessKeyId, final String secretAccessKey, final String sessionToken) {
        ZKSDKConfiguration zkConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if(zkConfig == null) return;
        // The three values are handed to the storage section as given.
        getStorage(zkConfig).setS3Credentials(accessKeyId,secretAccessKey,sessionToken);
    }

    /**
     * Sets whether the sender can request a receipt from the server.
     *
     * @param canRequestDeliveryReceipt true to allow requesting receipts
     */
     public static void setShouldRequestReceipt(boolean canRequestDeliveryReceipt) {
         ZKSDKConfiguration zkConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
         if(zkConfig == null) return;
         // Stored on the shared IM section.
         getIMConfig(zkConfig).canRequestReceipt(canRequestDeliveryReceipt);
    }

    public static void setSupportArchivedGroupChat(final boolean enable) {
        ZKSDKConfiguration zkConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if(zkConfig == null) return;
        // Enables fetching archive messages when a group chat invitation arrives.
        getIMConfig(zkConfig).fetchArchiveOnReceivingGroupChatInvitation(enable);
    }

    public static void shouldQueryLastActive(final boolean export) {
        ZKSDKConfiguration zkConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if(zkConfig == null) return;
        // The flag, named export here, goes straight to queryLastActive.
        getIMConfig(zkConfig).queryLastActive(export);
    }

    private static void startWatchingLifeCycle() {
        // Each call adds a new ZKApplicationStateHandler to the process lifecycle; only
        // startWithConfig calls it, so updateWithConfig adds no further observers.
        ZKApplicationStateHandler stateHandler = new ZKApplicationStateHandler();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(stateHandler);
    }

    public static void startWithConfig(Context context) {
        // Version details read ZalteriaSDK's application context, the web API client is
        // initialized only when a configuration with a domain section exists, and the database is
        // set up before any service starts.
        mAppStartedTs = System.currentTimeMillis();
        updateVersionDetails();
        startWatchingLifeCycle();

        initFileDirs();

        if ((ZKConfigHelper.getInstance().getConfiguration() != null) && (ZKConfigHelper.getInstance().getConfiguration().getDomain() != null)) {
            WebApiClientV2.initializeV1(ZKConfigHelper.getInstance().getDomainName(), ZKConfigHelper.getInstance().getUserName(), ZKConfigHelper.getInstance().getPassword(), ZKConfigHelper.getInstance().getEnvironment(), "", "", ZKConfigHelper.getInstance().getCustomUrl());
        }

        ZKSDKDataManager.initDataBase(context);

        if (!ZKAccountManagerImpl.getInstance().userNeedsRegistration()) {
            // For a registered user, encryption migration runs before the service starts, so the
            // service starts after the preference flag is settled.
            migrateEncryption();

            ServiceCommander.simplyStartService(context);
            // Start IM only once the process lifecycle has reached CREATED
            if(isAppInOnCreate()) {
                // The IM service and XMPP connecting notice follow only when the process lifecycle
                // has reached CREATED.
                ZKIMProcessHandler.getInstance().startIMService();
                XmppUtils.fireXMPPConnecting();
            }
        }
    }

    /**
     * When ever Domain configuration get updated, call below method to reflect the same
     * at SDK side
     */
    public static void updateDomainConfig() {
        // Re-initializes the web API client without checking that a configuration is loaded, then
        // makes sure the user folder exists.
        WebApiClientV2.initializeV1(ZKConfigHelper.getInstance().getDomainName(), ZKConfigHelper.getInstance().getUserName(), ZKConfigHelper.getInstance().getPassword(), ZKConfigHelper.getInstance().getEnvironment(), "", "", ZKConfigHelper.getInstance().getCustomUrl());
        initFileDirs();
    }


    /**
     * Lets the app record the first install time itself after the first install.
     */
    public static void updateFirstInstall() {
        //Update the install_time to settings
        SettingsManager.getInstance().saveString(FIRST_INSTALL_TIME_KEY, String.valueOf(System.currentTimeMillis()));
        // Only the stored time changes; if getFirstInstallTime already cached a value in this
        // process, that cached value is still returned.
        IS_FIRST_TIME = true;
    }

    private static void updateVersionDetails() {
        // Set Version details
        PackageManager manager = ZalteriaSDK.getApplicationContext().getPackageManager();
        try {
            // A NameNotFoundException skips version tracking entirely and leaves isAppUpdated
            // false.
            PackageInfo info = manager.getPackageInfo(
                    ZalteriaSDK.getApplicationContext().getPackageName(), PackageManager.GET_ACTIVITIES);

            int versionCode = info.versionCode;
            String versionName = info.versionName;

            // Get Version details JSON
            String versionDetailsJsonString = SettingsManager.getInstance().getAppVersionDetails();

            if(TextUtils.isEmpty(versionDetailsJsonString)) {
                addNewVersionDetails(versionCode,versionName);

            } else {

                try {
                    JSONObject oldVersionDetailsJson = new JSONObject(versionDetailsJsonString);
                    JSONObject oldVersion = oldVersionDetailsJson.optJSONObject("current");
                    // A "current" entry without "code" reads as -1, so any installed code then
                    // counts as an update.
                    int oldVersionCode = oldVersion.optInt("code", -1);

                    // An equal code returns without writing; a lower installed code falls through
                    // both branches and leaves the stored record unchanged.
                    if(oldVersionCode == versionCode) {
                        return;
                    } else if(oldVersionCode < versionCode) {
                        // App is updated from previous version
                        isAppUpdated = true;

                        // Example: stored current code 41, installed 42: the new current is code
                        // 42 with state "Updated", previous becomes the old code-41 object, and
                        // the new entry is appended to versions, which keeps every recorded
                        // version.
                        JSONObject newVersion = new JSONObject();
                        newVersion.put("code", versionCode);
                        newVersion.put("name", versionName);
                        newVersion.put("state", "Updated");
                        newVersion.put("time", System.currentTimeMillis());

                        oldVersionDetailsJson.put("current" , newVersion);
                        oldVersionDetailsJson.put("previous", oldVersion);
                        JSONArray oldVersions = oldVersionDetailsJson.optJSONArray("versions");
                        oldVersions.put(newVersion);
                        oldVersionDetailsJson.put("versions" , oldVersions);

                        SettingsManager.getInstance().setAppVersionDetails(oldVersionDetailsJson.toString());
                    }

                } catch (JSONException e) {
                    // Malformed stored JSON is printed and left as it is.
                    e.printStackTrace();
                }

            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-applies the configuration and, for a registered user, restarts SIP and IM.
     *
     * @param context context used to initialize the database
     */
    public static void updateWithConfig(Context context) {
        // Unlike startWithConfig, this leaves the start time, version history and lifecycle
        // observer alone.
        initFileDirs();

        if ((ZKConfigHelper.getInstance().getConfiguration() != null) && (ZKConfigHelper.getInstance().getConfiguration().getDomain() != null)) {
            WebApiClientV2.initializeV1(ZKConfigHelper.getInstance().getDomainName(), ZKConfigHelper.getInstance().getUserName(), ZKConfigHelper.getInstance().getPassword(), ZKConfigHelper.getInstance().getEnvironment(), "", "", ZKConfigHelper.getInstance().getCustomUrl());
        }

        ZKSDKDataManager.initDataBase(context);

        if (!ZKAccountManagerImpl.getInstance().userNeedsRegistration()) {
            // SIP and XMPP are stopped first so that the forced login starts them again after the
            // configuration is re-applied.
            ZKSipProcessHandler.getInstance().stopSip();
            ZKIMProcessHandler.getInstance().stopXMPP();
            ZKAccountManagerImpl.getInstance().forceLoginAndStartIMAndSIP(3);
        }

    }

    private static Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        }
    };

    public static void handleException() {
    }

}
