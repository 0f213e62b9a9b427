/*
 * Serves a single static SDK configuration to the rest of the SDK through null-guarded getters,
 * and each getter falls back to a fixed default when the configuration or the section it reads
 * (domain, IM, call, storage or log) is missing. updateConfig replaces the stored configuration,
 * then pushes its storage and log settings into ZKFileStorage and resets ZKLogToFile. Getters read
 * whatever configuration is current when they are called, so values can change after a later
 * updateConfig. The configuration sits in a static field, and the helper itself is a lazily
 * created singleton behind a private constructor.
 */
package com.zalteria.sdk.android.internal.main;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZKEnvironment;
import com.zalteria.sdk.android.ZKSDKConfiguration;
import com.zalteria.sdk.android.internal.common.ZKLogToFile;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;

import java.util.ArrayList;
import java.util.List;

public class ZKConfigHelper {

    private static ZKConfigHelper mInstance;

    /**
     * Null until updateConfig or getConfigurationCompatibility sets it; most getters turn null
     * into a default, but getConfiguration returns it as is.
     */
    private static ZKSDKConfiguration configuration;

    /**
     * Fallback archive fetch counts used by getArchiveMessageFetchAccount: this one for non-plain
     * chats, the next for plain chats.
     */
    private static final int DEFAULT_TOTAL_1_1_CHAT_FETCH_COUNT = 50;

    private static final int DEFAULT_TOTAL_CHAT_FETCH_COUNT = 15;

    private ZKConfigHelper() {
    }

    /**
     * Lazily creates the one helper; the configuration does not live in the instance, so the
     * instance itself holds no state.
     */
    public static ZKConfigHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ZKConfigHelper();
        }
        return mInstance;
    }

    public boolean isBackgroundSyncEnabled() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().isBackgroundSyncEnable();
        }
        return false;
    }

    public String getBackgroundSyncChannelId() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().getBackgroundSyncChannelId();
        }
        return "IM-Sync";
    }

    public String getBackgroundSyncNotificationTitle() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().getBackgroundSyncNotificationTitle();
        }
        return "Messages";
    }

    public String getBackgroundSyncNotificationContent() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().getBackgroundSyncNotificationContent();
        }
        return "Sync..";
    }

    /**
     * The default of 4 here and in backgroundSyncInterval applies only when there is no
     * configuration or IM section.
     */
    public int backgroundSyncInitialDelay() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().getBackgroundSyncInitialDelay();
        }
        return 4;
    }

    public int backgroundSyncInterval() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().getBackgroundSyncInterval();
        }
        return 4;
    }

    /**
     * A missing domain section counts as a non-production environment.
     */
    public boolean isProductionEnv() {
        if (configuration != null && configuration.getDomain() != null) {
            return configuration.getDomain().isProduction();
        }
        return false;
    }

    /**
     * Package-private; null means no domain section has been configured.
     */
    ZKEnvironment getEnvironment() {
        if (configuration != null && configuration.getDomain() != null) {
            return configuration.getDomain().getEnvironment();
        }
        return null;
    }

    public ZKSDKConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The static field is assigned before the two update calls because both read the field, not
     * this parameter. Passing null clears the configuration, and both update steps then do
     * nothing, so ZKFileStorage keeps the values it already had.
     */
    public void updateConfig(ZKSDKConfiguration configuration) {
        ZKConfigHelper.configuration = configuration;
        updateStorage();
        updateLog();
    }

    /**
     * Starts at -1, and a configured value of -1 is treated the same as a missing IM section.
     * Example: the IM section returns -1 and isPlain is true, so 15 is returned; it returns 30, so
     * 30 is returned whatever isPlain is.
     */
    public int getArchiveMessageFetchAccount(boolean isPlain) {
        int num = -1;
        if (configuration != null && configuration.getIm() != null) {
            num = configuration.getIm().getCountToFetchArchiveMessages();
        }
        if (num == -1) {
            num = isPlain ? DEFAULT_TOTAL_CHAT_FETCH_COUNT : DEFAULT_TOTAL_1_1_CHAT_FETCH_COUNT;
        }
        return num;
    }

    /**
     * @return the notification ringtone for VoIP calls.
     */
    public int getRingtoneResourceId() {
        if (configuration != null && configuration.getCall() != null) {
            return configuration.getCall().getRingtoneResourceId();
        }
        // -1 is returned as the value for a missing call section.
        return -1;
    }

    public boolean canPlayConnectingToneForVoIPCalls() {
        if (configuration != null && configuration.getCall() != null) {
            return configuration.getCall().canPlayConnectingToneForVoIPCalls();
        }
        return false;
    }

    public ZKSDKConfiguration.Domain.BaseUrlMigration getBaseUrlMigration() {
        if (configuration != null && configuration.getDomain() != null) {
            return configuration.getDomain().getBaseUrlMigration();
        }
        return null;
    }

    /**
     * The domain credential getters below are package-private and return null when there is no
     * domain section.
     */
    String getDomainName() {
        if (configuration != null && configuration.getDomain() != null) {
            return configuration.getDomain().getDomainName();
        }
        return null;
    }

    String getUserName() {
        if (configuration != null && configuration.getDomain() != null) {
            return configuration.getDomain().getUserName();
        }
        return null;
    }

    String getPassword() {
        if (configuration != null && configuration.getDomain() != null) {
            return configuration.getDomain().getPassword();
        }
        return null;
    }

    public boolean canVerifyTLSServer() {
        if (configuration != null && configuration.getDomain() != null) {
            return configuration.getDomain().canVerifyTLSServer();
        }
        return false;
    }

    public String getCustomUrl() {
        if (configuration != null && configuration.getDomain() != null) {
            return configuration.getDomain().getCustomUrl();
        }
        return null;
    }

    public String getAppId() {
        if (configuration != null && configuration.getDomain() != null) {
            return configuration.getDomain().getAppId();
        }
        return null;
    }

    public String getDBPassword() {
        if (configuration != null && configuration.getStorage() != null) {
            return configuration.getStorage().getDBPassword();
        }
        return null;
    }

    /**
     * The storage getters below are package-private and return null without a storage section.
     */
    String getS3AccessKey() {
        if (configuration != null && configuration.getStorage() != null) {
            return configuration.getStorage().getS3AccessKey();
        }
        return null;
    }

    String getS3SecretKey() {
        if (configuration != null && configuration.getStorage() != null) {
            return configuration.getStorage().getS3SecretKey();
        }
        return null;
    }

    String getS3Endpoint() {
        if (configuration != null && configuration.getStorage() != null) {
            return configuration.getStorage().getS3Endpoint();
        }
        return null;
    }

    String getS3BucketName() {
        if (configuration != null && configuration.getStorage() != null) {
            return configuration.getStorage().getS3BucketName();
        }
        return null;
    }

    /**
     * Unlike most IM flags this defaults to true, so the initial archive fetch counts as disabled
     * until a configuration with an IM section is set.
     */
    boolean isInitArchiveFetchDisabled() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().isInitArchiveFetchDisabled();
        }
        return true;
    }

    public boolean canFetchLastActiveState() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().canQueryLastActive();
        }
        return false;
    }

    /**
     * @return the call events the user subscribed to.
     */
    public ArrayList<String> getSubscribedForCallEvents() {
        // Falls back to a new empty list, so this fallback never gives callers null; otherwise the
        // list comes from the call section.
        if (configuration != null && configuration.getCall() != null) {
            return configuration.getCall().getSubscribedForCallEvents();
        }
        return new ArrayList<>();
    }

    /**
     * @return true if the user wants to disable SRTP with AES 128.
     */
    public boolean isDisableSRTP_AES_128() {
        if (configuration != null && configuration.getCall() != null) {
            return configuration.getCall().isDisableSRTP_AES_128();
        }
        return false;
    }

    /**
     * To check if chatback archive fetch on receiving group chat invitation is supported or not.
     * @return true if it is supported.
     */
    boolean isFetchArchiveOnReceivingGroupChatInvitationSupported() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().isFetchArchiveOnReceivingGroupChatInvitationSupported();
        }
        return false;
    }

    boolean canDiscardLeftChatOnArchiveFetch() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().canDiscardLeftChatOnArchiveFetch();
        }
        return false;
    }

    /**
     * Defaults to true, so receipts are requested when no IM section is configured.
     */
    public boolean canRequestReceipt() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().canRequestReceipt();
        }
        return true;
    }

    public boolean hasVendorChatIdentifierSet() {
        if (configuration != null && configuration.getIm() != null) {
            // TextUtils.isEmpty treats null and empty alike, so both count as no vendor chat id.
            return !TextUtils.isEmpty(configuration.getIm().getVendorSupportChatId());
        }
        return false;
    }

    /**
     * @param  chatId chat identifier
     * @return true if the chat identifier belongs to vendor
     */
    public boolean isVendorChatIdentifier(String chatId) {
        if (configuration != null && configuration.getIm() != null) {
            String vendorChatId = configuration.getIm().getVendorSupportChatId();
            // A null or empty id on either side never matches.
            if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(vendorChatId)) {
                return false;
            }
            // The comparison ignores a single leading plus: when only one side has it, it is added
            // to the other side before equals. Example: chatId "+4412" and vendor "4412" gives
            // vendor "+4412" and true.
            if (chatId.startsWith("+")) {
                if (vendorChatId.startsWith("+")) {
                    return chatId.equals(vendorChatId);
                }
                vendorChatId = "+" + vendorChatId;
                return chatId.equals(vendorChatId);
            }
            // Only the vendor id has a plus here, so it is added to chatId. Example: chatId "4412"
            // with vendor "+4412" gives "+4412" and true.
            if (vendorChatId.startsWith("+")) {
                chatId = "+" + chatId;
                return vendorChatId.equals(chatId);
            }
            // Neither id starts with a plus, so the comparison is exact.
            return chatId.equals(vendorChatId);
        }
        return false;
    }

    /**
     * @return Vendor support chat default name
     */
    public int getVendorSupportChatNameResId() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().getVendorSupportChatNameResId();
        }
        return -1;
    }

    /**
     * Defaults to true when there is no call section, unlike isSrtpMandatory, which defaults to
     * false.
     */
    public boolean isScramblerEnable() {
        if (configuration != null && configuration.getCall() != null) {
            return configuration.getCall().isScramblerEnable();
        }
        return true;
    }

    public boolean isSrtpMandatory() {
        if (configuration != null && configuration.getCall() != null) {
            return configuration.getCall().isSrtpMandatory();
        }
        return false;
    }

    public boolean isIMDisabled() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().isIMDisabled();
        }
        return false;
    }

    public List<Integer> getIgnoreCountryCodeForVerification() {
        if (configuration != null && configuration.getIm() != null) {
            return configuration.getIm().getIgnoreCountryCodeForVerification();
        }
        // A new empty list is the fallback, so callers can iterate without a null check.
        return new ArrayList<>();
    }

    /**
     * Copies the storage section's gallery exposure flags, custom folder names and external base
     * folder into ZKFileStorage's static settings. Without a storage section it does nothing, so
     * values set earlier stay.
     */
    public void updateStorage() {
        if (configuration != null && configuration.getStorage() != null) {
            ZKFileStorage.setExposeVideoFolderToGalleryOrNot(configuration.getStorage().isExposeVideoFolderToGallery());
            ZKFileStorage.setCustomizedVideoFolderName(configuration.getStorage().getCustomizedVideoFolderName());
            ZKFileStorage.setExposeImageFolderToGalleryOrNot(configuration.getStorage().isExposeImageFolderToGallery());
            ZKFileStorage.setCustomizedImageFolderName(configuration.getStorage().getCustomizedImageFolderName());
            ZKFileStorage.setExternalStorageFolder(configuration.getStorage().getExternalBaseFolder());
        }
    }

    /**
     * The path settings are applied before ZKLogToFile's instance is cleared, so any instance
     * created afterwards is built when the new log settings are already in place.
     */
    public void updateLog() {
        if (configuration != null && configuration.getLog() != null) {
            ZKFileStorage.setPackageNameForLog(configuration.getLog().isNeedPackageName());
            ZKFileStorage.setLogStorageFolder(configuration.getLog().getLogPath());
            ZKLogToFile.clearInstance();
        }
    }

    /**
     * Lazily stores a configuration whose Domain is built from three empty strings, so this method
     * never returns null. It also changes what other getters see from then on, because a domain
     * section now exists, but unlike updateConfig it does not call updateStorage or updateLog.
     */
    public ZKSDKConfiguration getConfigurationCompatibility() {
        if (configuration == null) {
            ZKSDKConfiguration.Domain domain = new ZKSDKConfiguration.Domain("", "", "");
            configuration = new ZKSDKConfiguration(domain);
        }
        return configuration;
    }
}
