/*
 * Keeps the device's phone-number profiles in step with the server. Fetch, edit, renew, create and
 * delete calls each run the web API on a short-lived background thread. Replies from
 * getAllProfiles, updateProfile and updateProfileImage go through insertOrUpdateProfile, which
 * stores each entry, starts avatar and voice-mail downloads, removes stale and duplicate rows, and
 * then notifies ProfileSyncListener. If the stored principal entry's number differs from the
 * server's, the service is stopped, the signed-in user and region settings are rewritten, and
 * messaging is started again. The remaining methods pass straight through to DAOs for profiles,
 * chats, call logs and contact relations, and build SMS chats for one or several participants.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zalteria.sdk.android.ZKBadgeInfo;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKFileTransferListener;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKProfileManager;
import com.zalteria.sdk.android.ZKReturnCode;
import com.zalteria.sdk.android.ZKSignInUser;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ContactsUtils;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.ServiceCommander;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.model.XmppContainer;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.innerapi.model.User;
import com.zalteria.sdk.android.internal.main.dao.CallLogDAO;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileContactRelDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.dao.UserDao;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.internal.profile.ProfileSyncListener;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ZKProfileManagerImpl implements ZKProfileManager {
    /**
     * Shared instance, created lazily by getInstance; the private constructor leaves getInstance
     * as the only way to obtain one.
     */
    private static volatile ZKProfileManagerImpl mInstance = null;
    private static final String TAG = "ZKProfileManagerImpl";
    private static final boolean DBG = false;
    private ZKProfileManagerImpl ()
    {

    }


    public static ZKProfileManagerImpl getInstance ()
    {
        if (mInstance == null) {
            mInstance = new ZKProfileManagerImpl();
        }
        return mInstance;
    }


    /**
     * Full sync that also calls startIMAndSyncContact once the server answers 200.
     */
    public void getAllProfiles() {
        getAllProfiles(true);
    }

    /**
     * Runs on a thread named update_profile. Only a 200 reply is handled. An empty body skips
     * storing, but IM and contact sync still start when needToStartIM is set. Any other status or
     * a null response does nothing, and the caller gets no signal either way.
     */
    public void getAllProfiles(boolean needToStartIM) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.getAllProfile();
                if (response != null && response.responseCode == 200) {
                    String jsonData = response.responseValue;
                    // partialUpdate is false because this reply is the full list, so stored
                    // profiles it leaves out are deleted, except principal.
                    if (!TextUtils.isEmpty(jsonData))
                        insertOrUpdateProfile(jsonData, false);

                    if (needToStartIM) {
                        ZKAccountManagerImpl.getInstance().startIMAndSyncContact();
                    }
                }
            }
        }, "update_profile").start();
    }

    /**
     * Sends one column/value change for a profile. On 200 it merges the returned profile with
     * partialUpdate true, so other local profiles are kept. Returns at once when any argument is
     * empty, and never reports a result to the caller.
     */
    public void updateProfile (final String profileId, final String column,  final String value)
    {


        if (TextUtils.isEmpty(profileId) || TextUtils.isEmpty(column) || TextUtils.isEmpty(value))
        {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.updateProfile(profileId, column, value);
                if (response != null) {
                    if (response.responseCode == 200) {
                        String jsonData = response.responseValue;
                        insertOrUpdateProfile(jsonData, true);
                        // Column names are compared ignoring case. An avatar change sets the image
                        // sync status to 1, the opposite of the 0 set before a download below, and
                        // passes value to updateProfileFolder for the image category; vm_path does
                        // the same for the voice-mail category.
                        if ("avatar".equalsIgnoreCase(column)) {
                            ProfileDAO.getInstance().updateProfileImageSyncStatus(profileId, 1 );
                            ProfileImageHandler.getInstance().updateProfileFolder(value, ZKFileTransferManager.Category.ProfileImage);
                        } else if ("vm_path".equalsIgnoreCase(column)) {
                            ProfileImageHandler.getInstance().updateProfileFolder(value, ZKFileTransferManager.Category.ProfileVoiceMail);
                        }
                    }
                }
            }
        }, "update_profile").start();

    }

    /**
     * Sends the full and thumbnail URLs together. All three arguments must be non-empty. On 200
     * the reply is merged and the image sync status is set to 1. Unlike updateProfile, no profile
     * folder update happens here.
     */
    public void updateProfileImage (final String profileId, final String imageUrl,
                              final String thumbnailUrl)
    {
        if (TextUtils.isEmpty(profileId) || TextUtils.isEmpty(imageUrl) || TextUtils.isEmpty(thumbnailUrl))
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.updateProfileImage(profileId, imageUrl, thumbnailUrl);
                if (response != null) {
                    if (response.responseCode == 200) {
                        String jsonData = response.responseValue;
                        insertOrUpdateProfile(jsonData, true);
                        ProfileDAO.getInstance().updateProfileImageSyncStatus(profileId, 1 );
                    }
                }
            }
        }, "update_profile_image").start();
    }

    /**
     * Reconciles the local table with a reply shaped as {"profiles": {id: {...}, ...}}. An error
     * inside one entry skips only that entry. A JSONException on the outer object ends the method
     * quietly before any listener fires. With partialUpdate true, profiles missing from the reply
     * are kept.
     */
    private void insertOrUpdateProfile (String jsonData, boolean partialUpdate)
    {
        try {
            JSONObject profileJson  = new JSONObject(jsonData);
            JSONObject profilesObj = profileJson.optJSONObject("profiles");
            // A reply with no profiles object leaves the table untouched and fires no listener.
            if(profilesObj == null)
            {
                return;
            }
            Iterator<String> keys =  profilesObj.keys();
            // The encrypted temp folders are read once here and reused as the download target for
            // every entry.
            String tempFolderImage =  ProfileImageHandler.getInstance().getEncTempProfileImageFolder();
            String tempFolderVoicemail = ProfileImageHandler.getInstance().getEncTempProfileVoiceMailFolder();
            // Snapshot of stored ids. Each handled key is removed from it, so whatever remains
            // after the loop is an id the server no longer lists.
            ArrayList<String> allProfiles = ProfileDAO.getInstance().getAllProfileIds();
            // These flags collect over all entries and are reported once, after pruning.
            boolean isSimChanged = false;
            boolean isExpiryDateUpdated = false;
            boolean isNewProfileAdded = false;
            while(keys.hasNext())
            {
                String key = keys.next();
                try {
                    if (key == null) {
                        continue;
                    }
                    ZKProfile currentProfile = ProfileDAO.getInstance().getZKProfileUsingProfileId(key);
                    // optJSONObject yields null for a value that is not an object; the
                    // NullPointerException this causes on the next line is caught by the per-entry
                    // handler, so the entry is skipped.
                    JSONObject objForKey = profilesObj.optJSONObject(key);

                    String phoneNumber =  objForKey.optString("phone_number");
                    if (TextUtils.isEmpty(phoneNumber)) {
                        continue;
                    }
                    // Removed only once the entry has a number, so an entry without phone_number
                    // stays in the snapshot and can be pruned.
                    allProfiles.remove(key);
                    String country = objForKey.optString("country");
                    int available = objForKey.optInt("available");
                    String city = objForKey.optString("city");
                    String state =  objForKey.optString("state");
                    String expiry = objForKey.optString("expiry");
                    String email =  objForKey.optString("email");
                    String name =   objForKey.optString("name");
                    String avatar = objForKey.optString("avatar");
                    String voiceMail = objForKey.optString("vm_path");
                    // voice_mail defaults to 0; the voice-mail download below runs only for status
                    // 2.
                    int voiceMailStatus = objForKey.optInt("voice_mail",0);
                    int durationId = objForKey.optInt("durationID",-1);
                    boolean isLocked = objForKey.optBoolean("principal", false);
                    // A missing durationID (default -1) means auto-renew; any explicit id, e.g. 3,
                    // makes autoRenew false.
                    boolean autoRenew = (durationId == -1);

                    if (currentProfile ==null) {
                        isNewProfileAdded = true;
                        ProfileDAO.getInstance().insertProfile(key,phoneNumber,email,name,country,state,city,expiry,isLocked,autoRenew, voiceMailStatus, available);
                        // Re-read after insert so the media steps below have the new row's id.
                        currentProfile = ProfileDAO.getInstance().getZKProfileUsingProfileId(key);

                    } else {
                        // org.json's optString returns an empty string for a missing key, never
                        // null, so a missing expiry counts as changed whenever the stored expiry
                        // is not empty. A principal entry is checked for a number change whether or
                        // not its expiry changed.
                        if (expiry != null && !expiry.equalsIgnoreCase(currentProfile.getExpire())) {
                            isExpiryDateUpdated = true;
                        }
                        // Only the entry keyed principal is checked for a number change. If its
                        // number differs from the stored one (compared ignoring case), the
                        // signed-in identity is moved to the new number before the row update
                        // below.
                        if ("principal".equalsIgnoreCase(key)) {
                            if (!currentProfile.getProfileNumber().equalsIgnoreCase(phoneNumber)) {
                                isSimChanged = true;
                                //shutdown service
                                ServiceCommander.killService(ZalteriaSDK.getApplicationContext());

                                // The replacement user keeps the configured domain credentials and
                                // the current token, takes the old customerId as user, and takes
                                // the new number as customerId.
                                ZKSignInUser user = UserDao.getInstance().getActiveSignedUser();
                                User anotherUser = new User();
                                anotherUser.domainName = ZKConfigHelper.getInstance().getDomainName();
                                anotherUser.domainUserName = ZKConfigHelper.getInstance().getUserName();
                                anotherUser.domainPassword = ZKConfigHelper.getInstance().getPassword();
                                anotherUser.user = user.customerId;
                                anotherUser.userToken = user.userToken;
                                anotherUser.customerId = phoneNumber;
                                UserDao.getInstance().updateChangeUser(anotherUser);

                                SettingsManager settingsManager = SettingsManager.getInstance();
                                settingsManager.storeUsername(phoneNumber);

                                String userCountryISOCode = SettingsManager.getInstance().getIsoCode();
                                // Without a stored region, the new number is parsed as if dialled
                                // from region GB.
                                if(TextUtils.isEmpty(userCountryISOCode))
                                {
                                    userCountryISOCode = "GB";
                                }

                                String number = phoneNumber;
                                String regionCodeOfNumber = null; //this is the ISO 2-digit value, e.g. US
                                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                Phonenumber.PhoneNumber parsedNumber = null;
                                try {

                                    // The stored ISO code is replaced by the region of the new
                                    // number itself, e.g. a valid +44 number gives GB. A parse
                                    // failure leaves the old code in place.
                                    parsedNumber = phoneUtil.parse(number, userCountryISOCode);
                                    regionCodeOfNumber = phoneUtil.getRegionCodeForNumber(parsedNumber);
                                    settingsManager.setIsoCode(regionCodeOfNumber);
                                }
                                catch (NumberParseException ex)
                                {
                                }

                                // Started only after the settings above are rewritten, so the
                                // restarted services see the new number.
                                ServiceCommander.startXMPPAndSipIfNeed(ZalteriaSDK.getApplicationContext());
                            }
                        }

                        // Every existing entry, the principal included, has all parsed fields
                        // written over its stored row.
                        ProfileDAO.getInstance().updateProfile(currentProfile, name, country, state, city, expiry,
                                autoRenew,voiceMailStatus,available, phoneNumber, email);
                    }

                    // a failure while handling the avatar also skips the voice mail
                    try {
                        // An avatar that is not on disk yet is marked unsynced (0) and queued for
                        // download, keyed by profile id. One already stored is linked directly as
                        // temp folder + avatar name + image extension.
                        if (! TextUtils.isEmpty(avatar)) {
                            if (!ProfileImageHandler.getInstance().isProfileItemExists(avatar, ZKFileTransferManager.Category.ProfileImage)) {

                                ProfileDAO.getInstance().updateProfileImageSyncStatus(key,0);
                                ZKAmazonS3Manager.getInstance().downloadFile(key, tempFolderImage, avatar, ZKMessage.ZKAttachmentType.IMAGE, ZKFileTransferManager.Category.ProfileImage);

                            } else if (null != currentProfile){
                                String baseUrl = tempFolderImage + avatar + ZKFileUtil.getFileExtension(ZKMessage.ZKAttachmentType.IMAGE);
                                ProfileDAO.getInstance().updateProfileImage(currentProfile.getId(), baseUrl);
                            }
                        }

                        if (!TextUtils.isEmpty(voiceMail)) {
                            // A file already present is linked from the non-temp encrypted
                            // voice-mail folder with no extension appended, unlike avatars; a
                            // missing one is downloaded using its own name as the key.
                            if (voiceMailStatus == 2) {
                                if (!ProfileImageHandler.getInstance().isProfileItemExists(voiceMail, ZKFileTransferManager.Category.ProfileVoiceMail)) {
                                    ZKAmazonS3Manager.getInstance().downloadFile(voiceMail, tempFolderVoicemail, voiceMail, ZKMessage.ZKAttachmentType.AUDIO, ZKFileTransferManager.Category.ProfileVoiceMail);
                                } else if (null != currentProfile) {
                                    String voiceMailPath = ProfileImageHandler.getInstance().getEncProfileVoiceMailFolder() + voiceMail;
                                    ProfileDAO.getInstance().updateProfileVoiceMail(currentProfile.getId(), voiceMailPath);
                                }
                            }

                        }
                    } catch (Exception e) {
                        //Ignore the error
                    }

                } catch (Exception e){
                    //Ignore exception cases
                }

            }
            //remove any existing profiles
            if (allProfiles != null && (allProfiles.size() > 0) && !partialUpdate) {
                // Deletes each stored id the reply did not mention. Empty ids are skipped, and
                // principal is never deleted even when absent.
                for (int j = 0; j< allProfiles.size(); j++) {
                    String profileId = allProfiles.get(j);
                    if (!TextUtils.isEmpty(profileId) && !("principal".equalsIgnoreCase(profileId))) {
                        ProfileDAO.getInstance().deleteProfile(profileId);
                    }
                }
            }

            // remove any duplicates
            ArrayList<ZKProfile> profilesDownloaded = ProfileDAO.getInstance().getAllProfile();
            // For each profile id, the first row read is kept. Later rows with the same id, and
            // rows with an empty id, are deleted by primary key, so the row that survives depends
            // on the DAO's return order.
            if (profilesDownloaded != null) {
                HashMap<String, ZKProfile> profileIdMap = new HashMap<>();
                for (int k = 0; k < profilesDownloaded.size(); k++) {
                    ZKProfile profile = profilesDownloaded.get(k);
                    if (profile != null) {
                        String profileId = profile.getProfileId();

                        if (TextUtils.isEmpty(profileId)) {
                            ProfileDAO.getInstance().deleteProfileById(profile.getId());
                        } else {
                            if (profileIdMap.containsKey(profileId)) {
                                ProfileDAO.getInstance().deleteProfileById(profile.getId());
                            } else {
                                profileIdMap.put(profileId, profile);
                            }
                        }
                    }
                }
            }


            // onProfileUpdated fires for every parsed reply, even when nothing changed. At most
            // one of new-profile and expiry-changed follows, with new-profile first: a reply that
            // adds one profile and renews another reports only onNewProfileAdded.
            ProfileSyncListener.getInstance().onProfileUpdated();

            if (isNewProfileAdded) {
                ProfileSyncListener.getInstance().onNewProfileAdded();
            } else if (isExpiryDateUpdated) {
                ProfileSyncListener.getInstance().onProfileExpireTimeUpdated();
            }
            // A SIM change is reported on its own, apart from the two events above.
            if (isSimChanged) {
                ProfileSyncListener.getInstance().onSIMProfileChanged();
            }
        } catch (JSONException e) {
        }
    }




    /**
     * A null builder returns without any callback. An empty country reports -1 at once on the
     * caller's thread. Everything else reports from a thread named Create_profile: 400 reports
     * 400; 422 reports the body's result code; 200 or 201 stores the new profile; any other status
     * reports itself; no response reports 107.
     */
    public void createProfile (final ZKProfile.ZKProfileBuilder zkProfileBuilder)
    {
        if (zkProfileBuilder == null)
        {
            return;
        }

        final ZKCallbacks.ZKCommonCallback callback = zkProfileBuilder.getCallback();
        if(TextUtils.isEmpty(zkProfileBuilder.getCountry()))
        {
            if (callback != null)
            {
                callback.onError(-1, "Country filed is mandatory");
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.createProfile(zkProfileBuilder);
                if (response != null) {
                    int statusCode = response.responseCode;
                    if (statusCode == 400)
                    {
                        if (callback != null)
                        {
                            callback.onError(statusCode, null);
                        }

                    }
                    else if (statusCode == 422)
                    {
                        if (callback != null) {
                            int errorCode = statusCode;
                            String errMsg = response.errorMessage;

                            if (!TextUtils.isEmpty(errMsg)) {
                                try {
                                    JSONObject json = new JSONObject(errMsg);
                                    // optInt gives 0 when result is missing, so a JSON error body
                                    // without it reports 0, not 422; a body that is not JSON keeps
                                    // 422.
                                    int result = json.optInt("result");
                                    errorCode = result;

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            callback.onError(errorCode, null);
                        }

                    }
                    else if ((statusCode == 200) || (statusCode == 201))
                    {
                        String jsonData = response.responseValue;
                        if (TextUtils.isEmpty(jsonData))
                        {
                            if (callback != null) callback.onError(statusCode, null);
                        }
                        else
                        {
                            try{

                                JSONObject profileJson  = new JSONObject(jsonData);
                                JSONObject profilesObj = profileJson.optJSONObject("profiles");
                                if (profilesObj == null)
                                {
                                    if (callback != null) callback.onError(statusCode, null);
                                    return;
                                }

                                // Only the first key the iterator yields is stored; any further
                                // entries in the reply are ignored.
                                Iterator<String> keys =  profilesObj.keys();
                                if (keys.hasNext()) {
                                    String key = keys.next();
                                    JSONObject objForKey = profilesObj.optJSONObject(key);
                                    if (key != null) {
                                        String country = objForKey.optString("country");
                                        String city = objForKey.optString("city");
                                        String state =  objForKey.optString("state");
                                        String expiry = objForKey.optString("expiry");
                                        String name =  objForKey.optString("name");
                                        String email =   objForKey.optString("email");
                                        String phoneNumber = objForKey.optString("phone_number");
                                        int durationId = objForKey.optInt("durationID",-1);
                                        boolean isLocked = objForKey.optBoolean("principal", false);
                                        // Same rule as in the sync: no durationID means
                                        // auto-renew.
                                        boolean autoRenew = (durationId == -1)? true: false;

                                        // Inserted directly, not through insertOrUpdateProfile, so
                                        // no media download, pruning or listener event follows.
                                        // Voice-mail status and availability both start at 0.
                                        ProfileDAO.getInstance().insertProfile(key,phoneNumber,email,name,country,state,city,expiry, isLocked,autoRenew,0, 0);
                                        if (callback != null) callback.onSuccess();
                                    } else {
                                        if (callback != null) callback.onError(statusCode, null);
                                    }
                                } else {
                                    if (callback != null) callback.onError(statusCode, null);
                                }
                            }catch (JSONException e1){
                                if (callback != null) callback.onError(statusCode, null);
                            }


                        }
                    }
                    else
                    {
                        if (callback != null){
                            callback.onError(statusCode, null);
                        }
                    }
                }
                else
                {
                    if (callback != null){
                        callback.onError(107, null);
                    }
                }
            }
        }, "Create_profile").start();
    }

    /**
     * Only a 200 counts as success, reported on a worker thread. The local row stays in place; a
     * later full sync whose reply omits the id would prune it. An empty id returns without calling
     * back.
     */
    public void deleteProfile(final String profileId, final ZKCallbacks.ZKCommonCallback callback) {


        if (TextUtils.isEmpty(profileId))
        {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.deleteProfile(profileId);
                if (response != null) {
                    int statusCode = response.responseCode;
                    if (statusCode == 200)
                    {
                        callback.onSuccess();
                    }
                    else
                    {
                        callback.onError(ZKReturnCode.UNKNOWN_ERROR, null);

                    }
                }
                else
                {
                    callback.onError(ZKReturnCode.UNKNOWN_ERROR, null);
                }
            }
        }, "delete_profile").start();


    }
    @Override
    public ArrayList<ZKProfile> getAllProfile ()
    {
        // Read straight from the local table with no server call, so results reflect the last
        // stored sync.
        return ProfileDAO.getInstance().getAllProfile();
    }

    @Override
    public ArrayList<ZKProfile> getAllNonSimProfile ()
    {
        return ProfileDAO.getInstance().getAllNonSimProfile();
    }

    @Override
    public ArrayList<ZKProfile> getAllInActiveProfile ()
    {
        return ProfileDAO.getInstance().getAllInActiveProfile();
    }

    /**
     * Fetches the profiles from the server on a new thread and stores them, as getAllProfiles
     * does, without restarting IM and the contact sync.
     */
    @Override
    public void syncAllProfiles ()
    {
        getAllProfiles(false);
    }

    /**
     * Names of the profiles the contact was added to, in the order of the relation rows. Profiles
     * that no longer exist are left out.
     */
    @Override
    public ArrayList<String> getAllProfileNamesForContact (long contactId)
    {
        ArrayList<String> names = new ArrayList<String>();
        for (Long profilePkId : ProfileContactRelDAO.getInstance().getProfilesForContactId(contactId)) {
            // One lookup per relation row. A profile whose stored name is empty is dropped too.
            String name = ProfileDAO.getInstance().getProfileNameByPkId(profilePkId);
            if (!TextUtils.isEmpty(name)) {
                names.add(name);
            }
        }
        return names;
    }

    @Override
    public ZKProfile getSimProfile ()
    {
      // Local lookups only; none of these getters contacts the server.
      return ProfileDAO.getInstance().getSimProfile();
    }

    @Override
    public ZKProfile getActiveProfile ()
    {
        return ProfileDAO.getInstance().getCurrentActiveProfile();
    }

    @Override
    public ZKProfile getProfileForPhoneNumber (String phoneNumber)
    {
        return ProfileDAO.getInstance().getProfileForPhoneNumber(phoneNumber);
    }

    @Override
    public ZKProfile getProfileForProfileId (String profileId) {
        return  ProfileDAO.getInstance().getZKProfileUsingProfileId(profileId);
    }

    @Override
    public ZKProfile getProfileForProfilePkId (long profilePkId) {
        return  ProfileDAO.getInstance().getProfileForProfilePkId(profilePkId);
    }


    @Override
    public void setCurrentProfile (ZKProfile profile)
    {
        // Delegates the choice of active profile to ProfileDAO; getActiveProfile reads it back.
        ProfileDAO.getInstance().setActiveProfile(profile);
    }

    @Override
    public Cursor getAllSMS (String profileId)
    {
        // The returned Cursor belongs to the caller, who must close it.
        return IMChatDAO.getInstance().getAllChats(ZKChat.ZKChatType.SMS, profileId);
    }

    @Override
    public Cursor getAllVoiceMail (String profileId)
    {
        return IMChatDAO.getInstance().getAllChats(ZKChat.ZKChatType.VoiceMail, profileId);
    }

    public String getVoiceMailFolder ()
    {
        // Shared folder from ZKFileStorage; it does not depend on any profile.
        return ZKFileStorage.getVoiceMailFolder();
    }

    @Override
    public int getSMSBadgeCount (String profileId) {
        // Unread counts come from the chat table per profile and chat type.
        return IMChatDAO.getInstance().getBatchCount(profileId, ZKChat.ZKChatType.SMS);
    }

    @Override
    public int getVoiceMailBadgeCount (String profileId) {
        return IMChatDAO.getInstance().getBatchCount(profileId,ZKChat.ZKChatType.VoiceMail);
    }


    @Override
    public void registerSIMNumberChangedListener(OnSIMProfileChangedListener listener) {
        // Listeners registered here and below are held by ProfileSyncListener, which
        // insertOrUpdateProfile notifies after each sync.
        ProfileSyncListener.getInstance().registerOnSIMProfileChangedListener(listener);
    }

    @Override
    public void unregisterSIMNumberChangedListener(OnSIMProfileChangedListener listener) {
        ProfileSyncListener.getInstance().unregisterOnSIMProfileChangedListener(listener);
    }

    @Override
    public void registerProfileUpdateListener(ZKProfileManager.OnProfileUpdateListener listener) {
        ProfileSyncListener.getInstance().registerProfileUpdateListListener(listener);
    }

    @Override
    public void unregisterProfileUpdateListener(ZKProfileManager.OnProfileUpdateListener listener) {
        ProfileSyncListener.getInstance().unregisterProfileUpdateListListener(listener);
    }

    @Override
    public void registerProfileImageDownloadListener(ZKFileTransferListener listener) {
        ProfileSyncListener.getInstance().registerProfileImageTransferListListener(listener);
    }

    @Override
    public void unregisterProfileImageDownloadListener(ZKFileTransferListener listener) {
        ProfileSyncListener.getInstance().unregisterProfileImageTransferListListener(listener);
    }

    /**
     * A null callback means nothing is sent, since every outcome reports through it. On 200, a
     * result of 0 with a non-empty expiry stores the expiry by number, pushes it to the server
     * again and reports success. 920 and 990 carry messages. A missing expiry, any other result, a
     * body that is not JSON or no response report 107, and other HTTP statuses report themselves.
     */
    @Override
    public void renewProfile(final int durationId, final String vnNumber, final ZKCallbacks.ZKCommonCallback callback) {
        if (callback == null)
        {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                NetworkUtility.Response response = WebApiClientV2.renewProfile(vnNumber, durationId);
                if (response != null){
                    int statusCode = response.responseCode;
                    if (statusCode == 200) {
                        String jsonData = response.responseValue;
                        try {
                            JSONObject profileJson = new JSONObject(jsonData);
                            // optInt defaults to 0, so a body without result is handled as a
                            // success.
                            int errorCode = profileJson.optInt("result");
                            if(errorCode == 0)
                            {
                                String expiry = profileJson.optString("expiry");
                                if(!TextUtils.isEmpty(expiry))
                                {
                                    ProfileDAO.getInstance().updateProfileExpiryDate(vnNumber, expiry);
                                    ZKProfile profile = ProfileDAO.getInstance().getProfileForPhoneNumber(vnNumber);
                                    // updateProfile starts its own thread, so onSuccess fires
                                    // before the server has confirmed the expiry column.
                                    updateProfile(profile.getProfileId(), "expiry", expiry);
                                    callback.onSuccess();
                                }
                                else
                                {
                                    callback.onError(107, null);
                                }
                            }
                            else
                            {
                                if(errorCode == 920)
                                {
                                    callback.onError(920, "Insufficient credit");
                                }
                                else if (errorCode == 990) {
                                    callback.onError(990, "Invalid product id");
                                }
                                else
                                {
                                    callback.onError(107, null);
                                }

                            }
                        } catch (JSONException e1) {
                            callback.onError(107, null);
                        }
                    } else if (statusCode == 400) {
                        callback.onError(statusCode, null);
                    } else if (statusCode == 500) {
                        callback.onError(statusCode, null);
                    } else if (statusCode == 422){
                        callback.onError(statusCode, null);
                    } else {
                        callback.onError(statusCode, null);
                    }
                } else {
                    callback.onError(107, null);
                }


            }
        }, "bundle").start();

    }

    @Override
    public int getTotalUnseenCallLogs(long profilePkId) {
        // Counts and marks call logs by the profile's local row id, not its server profile id.
        return CallLogDAO.getInstance().getTotalUnseenLogsForProfile(profilePkId);
    }

    @Override
    public void setRecentCallAsReadForProfile (long profilePkId, long callLogId)
    {
        CallLogDAO.getInstance().updateLogAsSeen(profilePkId, callLogId);
    }


    @Override
    public ZKBadgeInfo readBadgeInfoFromIntent   (Intent intent, ZKChat.ZKChatType zkChatType, int badgeType)
    {
        // The profile id comes from the PARAM_BROADCAST_SMS_PROFILE extra; if it is missing, null
        // is passed on.
        return IMChatDAO.getInstance().getBadgeDetails(intent.getStringExtra("PARAM_BROADCAST_SMS_PROFILE"), zkChatType, badgeType);
    }


    /**
     * Runs on the caller's thread and re-uploads each queued item returned by
     * getAllFailedItems(1). Items whose decrypted copy cannot be produced are skipped and stay as
     * they are.
     */
    public void retryAllFailedProfileUpload() {

        ArrayList<ContactImageQueueDAO.ContactImageQueue> failedItems = ContactImageQueueDAO.getInstance().getAllFailedItems(1);
        if (failedItems != null)
        {
            for (ContactImageQueueDAO.ContactImageQueue item : failedItems)
            {
                String encryptedImageString = item.imageUrl;
                // Base name is the text after the last slash minus its last four characters, e.g.
                // /d/abc123.jpg gives abc123.
                String newImageString = encryptedImageString.substring(encryptedImageString.lastIndexOf("/") + 1, encryptedImageString.length() - 4);

                String newUrl = newImageString + ZKFileUtil.getFileExtension(ZKMessage.ZKAttachmentType.IMAGE);
                String decryptedFileUrl = ProfileImageHandler.getInstance().decryptImage(newUrl, ZKFileTransferManager.Category.ProfileImage);
                if (decryptedFileUrl != null)
                {
                    // The upload gets both the encrypted and decrypted file URIs, along with the
                    // base name and the item's number.
                    ZKAmazonS3Manager.getInstance().uploadProfile(Uri.fromFile(new File(encryptedImageString)), Uri.fromFile(new File(decryptedFileUrl)),newImageString, item.phoneNumber);
                }
            }
        }
    }

    @Override
    public boolean isContactInProfile(ZKProfile profile, long contactPkId) {

        // Relations use the profile's local row id from getId, so the profile must already be
        // stored.
        return ProfileContactRelDAO.getInstance().isContactExists(profile.getId(), contactPkId);
    }

    @Override
    public void addContactToProfile (ZKProfile profile, long contactPkId)
    {
        ProfileContactRelDAO.getInstance().insertContactInProfile(profile.getId(), contactPkId);
    }


    @Override
    public void removeContactFromProfile (ZKProfile profile, long contactPkId)
    {
        ProfileContactRelDAO.getInstance().deleteContactFromProfile(profile.getId(), contactPkId);
    }


    @Override
    public long composeSMSChatWithParticipants (ArrayList<ZKParticipant> participantsArray, String profileId)
    {
        if (participantsArray == null || participantsArray.isEmpty())
        {
           return -1;
        }

        if (TextUtils.isEmpty(profileId)) {
            return -1;
        }

        List<ZKParticipant> participants = ContactsUtils.filterParticipants(participantsArray,null);
        if(participants.isEmpty())
        {
            return -1;
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        if(participants.size() == 1)
        {
            ZKParticipant participant = participants.get(0);
            String mobileNumberFromContact = participant.getMobileNumber();
            String mobileNumber = ZKPhoneNumberUtil.toLeadingPlusFormat(mobileNumberFromContact);
            // The number without its plus is the chat's second key, e.g. +15550100 becomes
            // 15550100.
            String mobileNumberPushBased = mobileNumber.replace("+", "");

            String userCountryISOCode = SettingsManager.getInstance().getIsoCode();
            if(TextUtils.isEmpty(userCountryISOCode)) {
                // Without a stored region, the device locale's getISO3Country value is used
                // instead.
                userCountryISOCode = Locale.getDefault().getISO3Country();
            }
            String number = mobileNumber;
            Phonenumber.PhoneNumber parsedNumber;
            try {

                String newLocalNumber;
                parsedNumber = phoneUtil.parse(number, userCountryISOCode);
                // An invalid number is rejected with -4 unless its country code is on the
                // configured ignore list. In that case the code's digits are removed from the
                // contact's original text and at least five characters must remain: for code 44
                // and text +44123, removing 44 leaves +123, so the result is -4.
                if (!phoneUtil.isValidNumber(parsedNumber)) {
                    int countryCode = parsedNumber.getCountryCode();

                    List<Integer> countryNamesWhitelist = ZKConfigHelper.getInstance().getIgnoreCountryCodeForVerification();
                    if(countryNamesWhitelist.contains(countryCode))
                    {
                        newLocalNumber = mobileNumberFromContact.replace(parsedNumber.getCountryCode()+"","");
                        if(newLocalNumber == null || newLocalNumber.length() < 5)
                        {
                            return -4;//failed because of invalid
                        }
                    }
                    else
                    {
                        return -4;//failed because of invalid
                    }
                }
            } catch (NumberParseException e) {

            }

            String displayName = participant.getDisplayName();
            if(TextUtils.isEmpty(displayName))
            {
                // With no display name, the contact's raw number is shown instead.
                displayName = participant.getMobileNumber();
            }

            return IMChatDAO.getInstance().createChat(mobileNumber, mobileNumberPushBased, displayName, false, ZKChat.ZKChatState.Created, ZKChat.ZKChatType.SMS,profileId);
        }
        else
        {
            // Numbers are joined with commas in participant order, each in leading-plus form, e.g.
            // +15550100,+15550101.
            String recipientNumbers = "";
            for(int i = 0;i < participants.size(); i++)
            {
                ZKParticipant participant = participants.get(i);

                if(i == 0) {
                    recipientNumbers += ZKPhoneNumberUtil.toLeadingPlusFormat(participant.getMobileNumber());
                }
                else
                {
                    recipientNumbers += ",";
                    recipientNumbers += ZKPhoneNumberUtil.toLeadingPlusFormat(participant.getMobileNumber());
                }
            }


            String jid = SettingsManager.getInstance().retrieveXmppContainer().safeGetValue(XmppContainer.XmppContainerEnum.jid).trim();

            // The group chat id is the MD5 of a name-based UUID, built from the current time in
            // milliseconds, followed by the account's jid.
            String chatId = SimpleCrypto.md5(UUID.nameUUIDFromBytes(String.valueOf(System.currentTimeMillis()).trim().getBytes()).toString().trim() + jid).trim();
            // A group chat has an empty display name and its group flag set.
            return IMChatDAO.getInstance().createChat(recipientNumbers,chatId,"", true, ZKChat.ZKChatState.Created, ZKChat.ZKChatType.SMS,profileId);

        }
    }

}
