package com.zalteria.sdk.android;

import android.content.Context;

import com.zalteria.sdk.android.internal.common.ResFileBroker;
import com.zalteria.sdk.android.internal.common.ZKLogToFile;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKCallHistoryManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.ZKContactsManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKEventsHandlerImpl;
import com.zalteria.sdk.android.internal.main.ZKHelperManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKStaticConfigHelperImpl;
import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;

/**
 * Static facade over the SDK's internal instances. Its state lives in static fields, so values set
 * here last for the life of the process.
 */
public class ZalteriaSDK {

    static {
        // Runs once, on the first use of ZalteriaSDK. This puts ResFileBroker initialization ahead of
        // every getter, start call and setter below.
        ResFileBroker.initialize();
    }

    /**
     * Gets the ZKCallHistoryManager instance
     * @return An instance of ZKCallHistoryManager
     */
    public static ZKCallHistoryManager getCallHistoryManager() {
        return ZKCallHistoryManagerImpl.getInstance();
    }

    /**
     * Gets the ZKEventsHandler instance
     * @return An instance of ZKEventsHandler
     */
    public static ZKEventsHandler getEventsHandler() {
        return ZKEventsHandlerImpl.getInstance();
    }

    /**
     * Gets the ZKHelperManager instance
     * @return An instance of ZKHelperManager
     */
    public static ZKHelperManager getHelper() {
        return ZKHelperManagerImpl.getInstance();
    }

    /**
     * Gets a {@link ZKAccountManager} instance.
     * Starts operation on a matching account for example, add an account, update an account.
     * @return Instance of {@link ZKAccountManager} for the account.
     */
    public static ZKAccountManager getAccountManager() {
        return ZKAccountManagerImpl.getInstance();
    }

    /**
     * Gets a {@link ZKIMManager} instance.
     * This is for sending IMs, creating a chat room, getting chat histories and so on.
     * @return A {@link ZKIMManager} instance.
     */
    public static ZKIMManager getIMManager() {
        return ZKIMManagerImpl.getInstance();
    }

    /**
     * Gets the ZKProfileManager instance.
     * @return An instance of ZKProfileManager.
     */
    public static ZKProfileManager getProfileManager() {
        return ZKProfileManagerImpl.getInstance();
    }

    /**
     * Gets the {@link ZKContactsManager} to maintain the contact list.
     * @return An instance of {@link ZKContactsManager}
     */
    public static ZKContactsManager getContactsManager() {
        return ZKContactsManagerImpl.getInstance();
    }

    /**
     * Returns the version name of the SDK.
     * @return A version string representing the version of Android SDK.
     */
    public static String getVersionName() {
        // A fixed string. It is not read from the build or from the configuration.
        return "8.1.0-7-gb2e525e6";
    }

    /**
     * Helper for ZKTelephony operations.
     * Helps in sending and receiving PSTN or GSM calls.
     * @return an instance of {@link ZKTelephony}.
     */
    public static ZKTelephony getTelephony() {
        return ZKTelephonyImpl.getInstance();
    }

    /**
     * Gets an instance of {@link ZKStaticConfigHelper}
     * @return An instance of {@link ZKStaticConfigHelper}
     */
    public static ZKStaticConfigHelper getStaticConfigHelper() {
        // Unlike the other getters, this creates a new ZKStaticConfigHelperImpl on every call.
        // Callers must not rely on getting the same instance back.
        return new ZKStaticConfigHelperImpl();
    }

    /**
     * Gets the corresponding Application context.
     * @return {@link Context}
     */
    public static Context getApplicationContext() {
        // Throws RuntimeException until setApplicationContext or start has stored a context. There
        // is no lazy fallback.
        if (mAppContext != null) {
            return mAppContext;
        } else {
            throw new RuntimeException("Please initialize Zalteria SDK in advance.");
        }
    }

    /**
     * Sets the corresponding Application context.
     * All other SDK instances will be created using this application context.
     *
     * @param applicationContext {@link Context}
     */
    public static void setApplicationContext(Context applicationContext) {
        // Stores the application context rather than the argument itself, so passing an Activity
        // does not keep that Activity alive. This always overwrites the stored context, unlike
        // start, which only fills an empty one. The argument must be non-null.
        mAppContext = applicationContext.getApplicationContext();
    }

    /**
     * This method is to update the config in the sdk.
     * @param zkSDKConfiguration The target {@link ZKSDKConfiguration} to be updated.
     */
    public static void updateConfig(ZKSDKConfiguration zkSDKConfiguration) {

        // Only the configuration is checked. The context used further down is the one kept by
        // start or setApplicationContext.
        if (zkSDKConfiguration == null) {
            throw new RuntimeException("Context or ZKSDKConfiguration should not be null");
        }
        // Order rule: updateConfig throws if called before start has completed.
        if (!mHasCalledStartMethod) {
            throw new RuntimeException("You should call this after calling start.");
        }

        // The new configuration is stored before updateWithConfig runs.
        ZKConfigHelper.getInstance().updateConfig(zkSDKConfiguration);

        InnerZalteriaSDK.updateWithConfig(mAppContext);
    }

    /**
     * This method is to start the Android SDK using {@link ZKSDKConfiguration}
     * @param context {@link Context}
     * @param zkSDKConfiguration The {@link ZKSDKConfiguration} which is to be used to start the SDK.
     */
    public static void start(Context context, ZKSDKConfiguration zkSDKConfiguration) {

        // Both arguments are required, and nothing else in start runs if either one is null.
        if (zkSDKConfiguration == null || context == null) {
            throw new RuntimeException("Context or ZKSDKConfiguration should not be null");
        }

        // The first stored context wins. A context kept earlier by setApplicationContext or by a
        // previous start is not replaced.
        if (mAppContext == null) {
            mAppContext = context.getApplicationContext();
        }

        // Without a domain the flag keeps its previous value, which is false on the first start.
        if (zkSDKConfiguration.getDomain() != null) {
            mIsProductionEnv = zkSDKConfiguration.getDomain().isProduction();
        }

        // The configuration is stored before the inner SDK is started.
        ZKConfigHelper.getInstance().updateConfig(zkSDKConfiguration);

        // Runs before the file logger is created and before the inner start, and it runs again on
        // every call to start.
        InnerZalteriaSDK.handleException();

        //Initialize file logger.
        ZKLogToFile.getInstance();

        // Receives the raw context argument, not mAppContext. These can differ if a context was
        // stored earlier.
        InnerZalteriaSDK.startWithConfig(context);

        // Set only after startWithConfig returns. If start throws, the pre-start setters stay
        // usable and updateConfig still refuses. start itself does not prevent a second call.
        mHasCalledStartMethod = true;
    }

    /**
     * This method is to get if the current environment is production or not.
     * @return If it is true, the current environment is production environment or it is
     * development environment.
     */
    public static boolean isProductionEnvironment() {
        return mIsProductionEnv;
    }

    /**
     * Gets the third party libraries information as a single string.
     *
     * @return the third party licenses string
     */
    public static String getThirdPartyLicensesString() {
        return InnerZalteriaSDK.getThirdPartyLicensesString();
    }

    /**
     * This method checks if the SDK is started using legacy methods.
     * @return true if started using legacy methods, false otherwise.
     */
    public static boolean isLegacyStart() {
        return isLegacyStart;
    }

    /**
     * Get external storage base folder. The folder path will be full path to create other folders like "image", "video" and so on.
     * <br/>NOTE: you should call this method after calling {@link #start(Context, ZKSDKConfiguration)} method.
     * @return the path of external storage base folder.
     */
    public static String getExternalStorageBaseFolder() {
        // The doc asks for this after start, but this method does not check mHasCalledStartMethod.
        return ZKFileStorage.getUI_Part_ExternalStorageFolder();
    }

    /**
     * Get temporary folder. It's used for storing temporary files like captured image or video from camera.
     * @return the path of temporary folder.
     */
    public static String getTemporaryStorageFolder() {
        return ZKFileStorage.getTemporaryStorageFolder();
    }

    /**
     * Notify the SDK that the app has gone into background.
     */
    public static void appInBackground() {
        // This forwards to InnerZalteriaSDK. The deprecated notifyAppInBackground and
        // notifyAppInForeground below do nothing and are not aliases of these methods.
        InnerZalteriaSDK.notifyAppInBackground();
    }

    /**
     * Notify the SDK that the app has come back to foreground.
     */
    public static void appInForeground() {
        InnerZalteriaSDK.notifyAppInForeground();
    }

    /**
     * Checks whether the app is in foreground.
     * @return true if the app is in foreground, false otherwise.
     */
    public static boolean isAppInForeground() {
        return InnerZalteriaSDK.isAppInForeground();
    }

    /**
     * Does nothing.
     *
     * @deprecated no longer used
     */
    @Deprecated
    public static void notifyAppInBackground() {
    }

    /**
     * Does nothing.
     *
     * @deprecated no longer used
     */
    @Deprecated
    public static void notifyAppInForeground() {
    }

    /**
     * Must run before start. The package flag is applied first, and it is applied even when the
     * folder is ignored because a log folder is already known.
     */
    public static void setLogFolder(String folder, boolean supportFirstPackage) {
        if(mHasCalledStartMethod) {
            throw new RuntimeException("You should call this before calling method start.");
        }
        InnerZalteriaSDK.setPackageNameForLog(supportFirstPackage);
        setLogFolder(folder);

    }

    /**
     * Only goes from false to true, and nothing in this class resets it. The pre-start setters
     * stay closed for the rest of the process.
     */
    private static boolean                      mHasCalledStartMethod = false;
    /**
     * Written by setApplicationContext every time, and by start only while it is still null.
     */
    private static Context                      mAppContext;
    private static boolean                      isLegacyStart;
    /**
     * Stays false until a start whose configuration has a non-null domain.
     */
    private static boolean                      mIsProductionEnv = false;
    ////////////////////////////////////////////////////////// DEPRECATED ///////////////////////////////////////////////////////////////////

    /**
     * Enables the custom initial chat sync instead of the initial archive fetch.
     * @deprecated no longer used
     */
    @Deprecated
    public static void disableInitialArchiveFetch() {
        InnerZalteriaSDK.enableCustomInitialChatSync();
    }

    /**
     * Enable app background while VOIP calls are going on.
     * This is device specific, as on some devices the ringback tone may not be
     * audible when the app is in background. This feature is disabled by default,
     * and app could use this method to manually let SDK to enable to play tone.
     * @param bEnablePlayConnectingTone true for enabling play tone. False, otherwise.
     * @deprecated no longer used
     */
    @Deprecated
    public static void playConnectingToneForVoIPCalls(boolean bEnablePlayConnectingTone) {
        InnerZalteriaSDK.playConnectingToneForVoIPCalls(bEnablePlayConnectingTone);
    }

    /**
     * Configures the backend IP address without a backup address.
     *
     * @param ip IP address of the backend server, or hostname if it's public to Internet and accessible.
     * @deprecated no longer used
     */
    @Deprecated
    public static void setBackEndConfig(String ip) {
        setBackEndConfig(ip, "");
    }

    /**
     * Configures the backend IP address.
     * The backend IP address will be used to discover the nameserver automatically.
     * Additionally, if the backup IP address is provided, it will be applied as the auxiliary backend IP address.
     *
     * @param ip        IP address of the backend server, or hostname if it's public to Internet and accessible,
     *                  to make auto discovery of the name server.
     * @param ip_backup backup IP address, or hostname if it's public to Internet and accessible,of the backend server, to make auto discovery of the name server.
     * @deprecated no longer used
     */
    @Deprecated
    public static void setBackEndConfig(String ip, String ip_backup) {
        InnerZalteriaSDK.setBackendConfig(ip, ip_backup);
    }

    /**
     * Set S3 credentials.
     * @param accessKey
     * @param secretKey
     * @param bucket
     * @deprecated
     */
    @Deprecated
    public static void setS3Credentials(String accessKey, String secretKey, String bucket) {
        InnerZalteriaSDK.setS3Credentials(accessKey, secretKey, bucket);
    }

    /**
     *  Whether receipt should be requested in IMs.
     * @param requestReceipt
     * @deprecated
     */
    @Deprecated
    public static void setShouldRequestReceipt(boolean requestReceipt) {
        InnerZalteriaSDK.setShouldRequestReceipt(requestReceipt);
    }

    /**
     * Whether SDK should query last active time of Zalteria users or not.
     * Extra query will be made to On-premise server to query last active time when setting shouldQuery to true.
     * @param shouldQuery
     * @deprecated
     */
    @Deprecated
    public static void shouldQueryLastActive(boolean shouldQuery) {
        InnerZalteriaSDK.shouldQueryLastActive(shouldQuery);
    }

    /**
     * Whether SDK should fetch archived group chat messages or not by the ZKEventsHandlerCallback value.
     * @param shouldSupportArchive new group chat room archived messages will be auto fetched after receiving Group chat room
     *                        event callback according to shouldSupport flag.
     * @deprecated no longer used
     */
    @Deprecated
    public static void shouldFetchArchiveOnReceivingGroupChatInvitation(boolean shouldSupportArchive) {
        InnerZalteriaSDK.setSupportArchivedGroupChat(shouldSupportArchive);
    }

    /**
     * By default SDK will fetch archived messages from archive server which is started by users since start ZalteriaSDK object.
     * The lower layer of SDK will check each account bounding device and try to find whether there are normal IMs, chat session for this device is never renewed.
     * If it's true, SDK will process those messages. If needed, then delete those messages anyway by app logic. If it's false, SDK will ignore those messages totaly.
     *
     * @param archivedMessageFetchAccount Specify which account to fetch archived messages.
     *               0: first account; 1: second account; -1: all owned accounts.
     *               For example, if user logs in two accounts, let's say 400000000 and 600000000, and user
     *               set archiveMessageFetchAccount to 0, then all archived messages for user 400000000 will be fetched.
     * @deprecated no longer supported
     */
    @Deprecated
    public static void setArchiveMessageFetchAccount(int archivedMessageFetchAccount) {
        InnerZalteriaSDK.setArchiveMessageFetchAccount(archivedMessageFetchAccount);
    }

    /**
     * Sets the file path where log files will be saved
     * Please set this before calling method start.
     * @param logFolderPath
     * @deprecated no longer used.
     */
    @Deprecated
    public static void setLogFolder(String logFolderPath) {
        // Same pre-start rule as the two-argument overload.
        if(mHasCalledStartMethod) {
            throw new RuntimeException("You should call this before calling method start.");
        }
        //get log folder, if getUI_Part_LogStorageFolder return null,let's set it.
        if (null == ZKFileStorage.getUI_Part_LogStorageFolder()) {
            // The first folder wins. Once a log folder is known, later calls leave it unchanged
            // without any error.
            InnerZalteriaSDK.setLogStorageFolder(logFolderPath);
        }
    }

    /**
     * Enable app to set default ringtone.
     * @param ringtoneResourceId
     * @deprecated use {@link ZKSDKConfiguration.Call#setRingtoneResourceId(int ringtoneResourceId)}
     */
    @Deprecated
    public static void setRingtoneResourceId(int ringtoneResourceId) {
        // Works on the compatibility configuration held by ZKConfigHelper, not on a configuration
        // passed in by the app.
        ZKSDKConfiguration zkSDKConfiguration = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        ZKSDKConfiguration.Call call = zkSDKConfiguration.getCall();
        if(call == null) {
            // A new Call is created only when none exists. Otherwise the existing one is changed
            // in place and its other settings are kept.
            call = new ZKSDKConfiguration.Call();
        }
        call.setRingtoneResourceId(ringtoneResourceId);
        // This is what attaches a newly created Call. For an existing Call it sets the same object
        // back.
        zkSDKConfiguration.setCallConfig(call);
    }

    /**
     * Set external storage base folder. The folder path will be full path to create other folders like "image", "video" and so on.
     * After setting this property, you will see folder structure like this:
     * |-external_storage_base_folder
     *      |-ZalteriaImages
     *          chrysanthemum.jpg
     *          desert.jpg
     *      |-ZalteriaVideos
     *          1_2012-1-1 22:11.mp4
     *      |-...
     * On different storages, the structures may vary slightly, for example in Mono for Android, the structure maybe like below:
     * |-data
     * |-external_storage_base_folder
     *      |-shared
     *          |-ZalteriaImages
     *              chrysanthemum.jpg
     *              desert.jpg
     *          |-ZalteriaVideos
     *              1_2012-1-1 22:11.mp4
     *          |-...
     *
     * The above 'ZalteriaImages' is the default folder name, you can chang it by calling method {@link #setCustomizedImageFolderName}.
     * The above 'ZalteriaVideos' is the default folder name, you can chang it by calling method {@link #setCustomizedVideoFolderName}.
     * @param external_storage_folder
     * @deprecated no longer used
     */
    @Deprecated
    public static void setExternalStorageBaseFolder(String external_storage_folder) {
        // Pre-start only, like setLogFolder.
        if (mHasCalledStartMethod) {
            throw new RuntimeException("You should call this before calling method start.");
        }

        // The first folder wins. A folder already known to ZKFileStorage is kept, and this
        // argument is then ignored without error.
        if(null == ZKFileStorage.getUI_Part_ExternalStorageFolder()) {
            InnerZalteriaSDK.setExternalStorageFolder(external_storage_folder);
        }
    }

    /**
     * Expose image folder in global gallery or not. Visible in gallery, but others can access it directly either.
     * @deprecated no longer used
     */
    @Deprecated
    public static void setExposeImageFolderToGallery(boolean shouldExpose) {
        InnerZalteriaSDK.setExposeImageFolderToGalleryOrNot(shouldExpose);
    }

    /**
     * Set image folder's name, which is used to store images sent/received.
     * The name will be just appended to the end of external storage base folder.
     * For example, when setting customizedImageFolderName="MyImages" and external base
     * folder is "data/external_storage", then the image folder is "data/external_storage/MyImages".
     *
     * @param customizedImageFolderName
     * @deprecated no longer used
     */
    @Deprecated
    public static void setCustomizedImageFolderName(String customizedImageFolderName) {
        // There is no start check here, unlike the folder setters above, so this may be called
        // before or after start.
        InnerZalteriaSDK.setCustomizedImageFolderName(customizedImageFolderName);
    }

    /**
     * Expose video folder in global gallery or not. Visible in gallery, but others can access it directly either.
     * @deprecated no longer used
     */
    @Deprecated
    public static void setExposeVideoFolderToGallery(boolean shouldExpose) {
        InnerZalteriaSDK.setExposeVideoFolderToGalleryOrNot(shouldExpose);
    }

    /**
     * Set video folder's name, which is used to store videos that sent/received.
     * The name will be just appended to the end of external storage base folder.
     * For example, when setting customizedVideoFolderName="MyVideos" and external base
     * folder is "data/external_storage", then the video folder is "data/external_storage/MyVideos".
     *
     * @param customizedVideoFolderName
     * @deprecated no longer used
     */
    @Deprecated
    public static void setCustomizedVideoFolderName(String customizedVideoFolderName) {
        // There is no start check here either, the same as for the image folder name.
        InnerZalteriaSDK.setCustomizedVideoFolderName(customizedVideoFolderName);
    }
}
