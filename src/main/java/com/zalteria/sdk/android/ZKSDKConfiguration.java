/*
 * Holds the settings an app hands to the SDK, split into nested Domain, IM, Storage, Log and Call
 * objects that just store values and return them. Replacing the domain, log or storage group on
 * the outer object also pushes the change into the running SDK, but only once ZKConfigHelper
 * already holds a configuration. Before that point, and for the IM and call groups at any time,
 * the setters only store the reference.
 */
package com.zalteria.sdk.android;

import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

import java.util.ArrayList;
import java.util.List;

public class ZKSDKConfiguration {

    private Domain domain;
    private IM im;
    private Storage storage;
    private Log log;
    private Call call;

    /**
     * Only the domain is set here; the other groups stay null until their set*Config methods run,
     * and the getters return null until then.
     */
    public ZKSDKConfiguration(Domain domain) {
        super();
        this.domain = domain;
    }

    public ZKSDKConfiguration() {
        super();
    }

    public Call getCall() {
        return call;
    }

    public Domain getDomain() {
        return domain;
    }

    public IM getIm() {
        return im;
    }

    public Log getLog() {
        return log;
    }

    public Storage getStorage() {
        return storage;
    }

    /**
     * Only stores the group. Unlike the domain, log and storage setters, it starts no update in an
     * SDK that is already configured.
     */
    public void setCallConfig(Call call) {
        this.call = call;
    }

    public void setDomainConfig(Domain domain) {
        this.domain = domain;
        // This null check lets the setter run before SDK setup, when it only records the domain.
        // Once a configuration exists, each later call re-applies the domain through
        // InnerZalteriaSDK.
        if (ZKConfigHelper.getInstance().getConfiguration() != null) {
            InnerZalteriaSDK.updateDomainConfig();
        }
    }

    /**
     * Like setCallConfig, this stores the reference and starts no update, even when the SDK is
     * already configured.
     */
    public void setIMConfig(IM im) {
        this.im = im;
    }

    public void setLogConfig(Log log) {
        this.log = log;
        // Same guard as for the domain: the log settings are re-applied only when the helper
        // already holds a configuration.
        if (ZKConfigHelper.getInstance().getConfiguration() != null) {
            ZKConfigHelper.getInstance().updateLog();
        }
    }

    public void setStorageConfig(Storage storage) {
        this.storage = storage;
        // The storage settings are pushed to the helper only after a configuration exists; before
        // that the value is just kept here.
        if (ZKConfigHelper.getInstance().getConfiguration() != null) {
            ZKConfigHelper.getInstance().updateStorage();
        }
    }

    public static class Call {

        /**
         * The value stays -1 until setRingtoneResourceId supplies a resource id.
         */
        private int ringtoneResId = -1;
        private boolean canPlayConnectingToneForVoIPCalls = false;
        private boolean isSrtpMandatory = false;
        /**
         * Starts false; disableSRTP_AES_128 sets it to true, and no method in this class clears it
         * again.
         */
        private boolean disableSRTP_AES_128 = false;
        /**
         * The scrambler starts enabled. disableScrambler is the only method that changes it, and
         * nothing here turns it back on.
         */
        private boolean isScramblerEnable = true;
        private ArrayList<String> callEvents;

        public Call() {
            callEvents = new ArrayList<>();
        }

        public boolean canPlayConnectingToneForVoIPCalls() {
            return canPlayConnectingToneForVoIPCalls;
        }

        public void disableSRTP_AES_128() {
            disableSRTP_AES_128 = true;
        }

        public void disableScrambler() {
            isScramblerEnable = false;
        }

        public int getRingtoneResourceId() {
            return ringtoneResId;
        }

        /**
         * Returns the internal list itself, so any change a caller makes to it alters this
         * configuration.
         */
        public ArrayList<String> getSubscribedForCallEvents() {
            return callEvents;
        }

        public boolean isDisableSRTP_AES_128() {
            return disableSRTP_AES_128;
        }

        public boolean isScramblerEnable() {
            return isScramblerEnable;
        }

        public boolean isSrtpMandatory() {
            return isSrtpMandatory;
        }

        public void playConnectingToneForVoIPCalls(boolean canPlay) {
            canPlayConnectingToneForVoIPCalls = canPlay;
        }

        public void setRingtoneResourceId(int resId) {
            ringtoneResId = resId;
        }

        public void srtpMandatory(boolean mandatory) {
            isSrtpMandatory = mandatory;
        }

        /**
         * Replaces the subscription instead of adding to it. The list is cleared first, so a null
         * or empty argument leaves no events subscribed. Duplicates in the argument are kept. For
         * example, subscribing [a, b] and then [c] leaves only [c].
         */
        public void subscribeForCallEvents(ArrayList<String> events) {
            callEvents.clear();
            if (events != null && events.size() > 0) {
                callEvents.addAll(events);
            }
        }
    }

    public static class Domain {

        private String domainName;
        private String userName;
        private String password;
        /**
         * Defaults to Production, so isProduction is true unless setQA or setEnvironment changes
         * the environment.
         */
        private ZKEnvironment environment = ZKEnvironment.Production;
        private String appID;
        private BaseUrlMigration baseUrlMigration;
        /**
         * TLS server certificate checking is off unless verifyTLSServer(true) is called.
         */
        private boolean canVerifyTLSServerCertificate = false;
        private String customUrl;
        private String customPort = "";

        /**
         * The app id, URL migration and custom URL stay null until their setters run.
         */
        public Domain(String domainName, String userName, String password) {
            super();
            this.domainName = domainName;
            this.userName = userName;
            this.password = password;
        }

        public boolean canVerifyTLSServer() {
            return canVerifyTLSServerCertificate;
        }

        public String getAppId() {
            return appID;
        }

        public BaseUrlMigration getBaseUrlMigration() {
            return baseUrlMigration;
        }

        public String getCustomUrl() {
            return customUrl;
        }

        /**
         * @return domain Name
         */
        public String getDomainName() {
            return domainName;
        }

        /**
         * @return domain enviroment
         */
        public ZKEnvironment getEnvironment() {
            return environment;
        }

        /**
         * @return domain password
         */
        public String getPassword() {
            return password;
        }

        public String getUserName() {
            return userName;
        }

        public boolean isProduction() {
            return environment == ZKEnvironment.Production;
        }

        public void setAppId(String appId) {
            appID = appId;
        }

        public void setBaseUrlMigration(BaseUrlMigration baseUrlMigration) {
            this.baseUrlMigration = baseUrlMigration;
        }

        public void setCustomPort(String customPort) {
            this.customPort = customPort;
        }

        public void setCustomUrl(String customUrl) {
            this.customUrl = customUrl;
        }

        /**
         * Sets both fields in one call; setCustomUrl alone leaves the earlier port value
         * unchanged.
         */
        public void setCustomUrlAndPort(String customUrl, String customPort) {
            this.customUrl = customUrl;
            this.customPort = customPort;
        }

        public void setEnvironment(ZKEnvironment environment) {
            this.environment = environment;
        }

        public void setProduction() {
            environment = ZKEnvironment.Production;
        }

        public void setQA() {
            environment = ZKEnvironment.QA;
        }

        public void verifyTLSServer(boolean canVerifyTLSServerCertificate) {
            this.canVerifyTLSServerCertificate = canVerifyTLSServerCertificate;
        }

        public interface BaseUrlMigration {
            //Called while the SDK is looking for url. If it is returned true, the SDK will call toUrl()
            public boolean fromUrl(String url);

            // returns true if the implementation wants the SDK to look for new url
            public boolean hasMigration();

            // New url that should be used to connect
            public String toUrl();
        }

    }

    public static class IM {

        /**
         * This field is static, so setVendorChatIdentifier on any IM instance changes the name
         * resource id that every instance reports, while vendorSupportChatId stays per instance.
         * For example, if a second IM object is given resource id 7, both objects then return 7.
         */
        private static int vendorSupportChatNameResId = -1;
        /**
         * Stays -1 until setCountToFetchArchiveMessages supplies a count.
         */
        private int countToFetchArchiveMessages = -1;
        private boolean requestReceipt = true;
        private boolean initialSyncDisabled = false;
        private boolean discardLeftChatOnArchiveFetch = false;
        private boolean mSupportArchivedGroupChat = false;
        private boolean lastActive = false;
        private boolean disableIM = false;
        private List<Integer> ignoreCountryCodeForVerification;
        private String vendorSupportChatId = null;
        /**
         * Background sync is off by default; the getters report an interval of 240 and an initial
         * delay of 60.
         */
        private boolean backgroundSyncEnable = false;
        private int backgroundSyncInterval = 240;
        private int backgroundSyncInitialDelay = 60;
        private String backgroundSyncChannelId;
        private String backgroundSyncNotificationTitle;
        private String backgroundSyncNotificationContent;

        /**
         * Starts with an empty list of country codes to ignore and with fixed default title,
         * content and channel id strings for background sync.
         */
        public IM() {
            ignoreCountryCodeForVerification = new ArrayList<>();
            backgroundSyncNotificationTitle = "App Message";
            backgroundSyncNotificationContent = "Syncing...";
            backgroundSyncChannelId = "Message-Sync";
        }

        public boolean canDiscardLeftChatOnArchiveFetch() {
            return discardLeftChatOnArchiveFetch;
        }

        public boolean canQueryLastActive() {
            return lastActive;
        }

        /**
         * Shares its name with the getter canRequestReceipt below; receipts are requested by
         * default.
         */
        public void canRequestReceipt(boolean canRequestReceipt) {
            requestReceipt =  canRequestReceipt;
        }

        /**
         * This switch works one way only: no method in this class turns IM back on. The same holds
         * for disableInitialArchiveFetch and discardLeftChatOnArchiveFetch.
         */
        public void disableIM() {
            disableIM = true;
        }

        public void disableInitialArchiveFetch() {
            initialSyncDisabled = true;
        }

        public void discardLeftChatOnArchiveFetch() {
            discardLeftChatOnArchiveFetch = true;
        }

        public void fetchArchiveOnReceivingGroupChatInvitation(boolean isSupported) {
            this.mSupportArchivedGroupChat = isSupported;
        }

        public String getBackgroundSyncChannelId() {
            return backgroundSyncChannelId;
        }

        public int getBackgroundSyncInitialDelay() {
            return backgroundSyncInitialDelay;
        }

        public int getBackgroundSyncInterval() {
            return backgroundSyncInterval;
        }

        public String getBackgroundSyncNotificationContent() {
            return backgroundSyncNotificationContent;
        }

        public String getBackgroundSyncNotificationTitle() {
            return backgroundSyncNotificationTitle;
        }

        public int getCountToFetchArchiveMessages() {
            return countToFetchArchiveMessages;
        }

        public List<Integer> getIgnoreCountryCodeForVerification() {
            return ignoreCountryCodeForVerification;
        }

        public String getVendorSupportChatId() {
            return vendorSupportChatId;
        }

        public int getVendorSupportChatNameResId() {
            return vendorSupportChatNameResId;
        }

        public boolean isBackgroundSyncEnable() {
            return backgroundSyncEnable;
        }

        public boolean isFetchArchiveOnReceivingGroupChatInvitationSupported() {
            return mSupportArchivedGroupChat;
        }

        public boolean isIMDisabled() {
            return disableIM;
        }

        public boolean isInitArchiveFetchDisabled() {
            return initialSyncDisabled;
        }

        public void queryLastActive(boolean lastActive) {
            this.lastActive = lastActive;
        }

        public void setCountToFetchArchiveMessages(int countToFetch) {
            countToFetchArchiveMessages = countToFetch;
        }

        /**
         * Stores the caller's list reference as given, replacing the empty default; passing null
         * makes getIgnoreCountryCodeForVerification return null.
         */
        public void setIgnoreCountryCodeForVerification(List<Integer> codes) {
            ignoreCountryCodeForVerification = codes;
        }

        public void setVendorChatIdentifier(String vendorChatId, int vendorNameResId) {
            vendorSupportChatId = vendorChatId;
            vendorSupportChatNameResId = vendorNameResId;
        }

        public boolean canRequestReceipt() {
            return requestReceipt;
        }
    }

    public static class Log {

        private String logPath;
        private boolean needPackageName = true;

        /**
         * This constructor keeps needPackageName at its default of true.
         */
        public Log(String logPath) {
            super();
            this.logPath = logPath;
        }

        public Log(String logPath, boolean needPackageName) {
            this.logPath = logPath;
            this.needPackageName = needPackageName;
        }

        /**
         * @return log path
         */
        public String getLogPath() {
            return logPath;
        }

        public boolean isNeedPackageName() {
            return needPackageName;
        }
    }

    public static class Storage {

        private String externalBaseFolder;
        private String dbPassword;
        private String customizedImageFolderName;
        private String customizedVideoFolderName;
        /**
         * Both gallery exposure flags start false and change only through their setters.
         */
        private boolean exposeImageFolderToGallery = false;
        private boolean exposeVideoFolderToGallery = false;

        private String s3AccessKey;
        private String s3BucketName;
        private String s3SecretKey;
        private String s3Endpoint;

        /**
         * Every field starts null or false until the setters fill it.
         */
        public Storage() {
            super();
        }

        public String getCustomizedImageFolderName() {
            return customizedImageFolderName;
        }

        public String getCustomizedVideoFolderName() {
            return customizedVideoFolderName;
        }

        /**
         * @return db Password
         */
        public String getDBPassword() {
            return dbPassword;
        }

        public String getExternalBaseFolder() {
            return externalBaseFolder;
        }

        public String getS3AccessKey() {
            return s3AccessKey;
        }

        public String getS3BucketName() {
            return s3BucketName;
        }

        public String getS3SecretKey() {
            return s3SecretKey;
        }

        /**
         * @return the S3 endpoint (path-style), or null for the AWS default
         */
        public String getS3Endpoint() {
            return s3Endpoint;
        }

        public boolean isExposeImageFolderToGallery() {
            return exposeImageFolderToGallery;
        }

        public boolean isExposeVideoFolderToGallery() {
            return exposeVideoFolderToGallery;
        }

        public void setCustomizedImageFolderName(String customizedImageFolderName) {
            this.customizedImageFolderName = customizedImageFolderName;
        }

        public void setCustomizedVideoFolderName(String customizedVideoFolderName) {
            this.customizedVideoFolderName = customizedVideoFolderName;
        }

        public void setDBPassword(String password) {
            dbPassword = password;
        }

        public void setExposeImageFolderToGallery(boolean exposeToGallery) {
            exposeImageFolderToGallery = exposeToGallery;
        }

        public void setExposeVideoFolderToGallery(boolean exposeToGallery) {
            exposeVideoFolderToGallery = exposeToGallery;
        }

        public void setExternalStorageBaseFolder(String folder) {
            externalBaseFolder = folder;
        }

        /**
         * The parameters come in the order access key, secret key, bucket name, which differs from
         * the order of the assignments. Swapping the arguments would store a key as the bucket
         * name.
         */
        public void setS3Credentials(String accessKey, String secretKey, String bucketName) {
            s3BucketName = bucketName;
            s3SecretKey = secretKey;
            s3AccessKey = accessKey;
        }

        /**
         * Optional: a URL of an S3-compatible store, addressed path-style (/bucket/key). When not
         * set, the AWS default endpoint is used.
         */
        public void setS3Endpoint(String endpoint) {
            s3Endpoint = endpoint;
        }
    }
}
