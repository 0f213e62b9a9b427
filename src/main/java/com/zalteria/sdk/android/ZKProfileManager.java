package com.zalteria.sdk.android;

import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Entry point for listing, looking up and switching profiles. Lookups take either a long primary
 * key (profilePKId) or a String profileId, and the two are not interchangeable.
 */
public interface ZKProfileManager {
    /**
     * Each register call should be matched by the unregister call with the same listener object.
     */
    public interface OnProfileUpdateListener {
        public void profileUpdated();
    }

    /**
     * Registered and removed through the SIMNumberChanged methods, whose names differ from this
     * type's name.
     */
    public interface OnSIMProfileChangedListener {
        public void onSIMProfileChanged();
    }

    public interface OnNewProfileAddedListener {
        public void onNewProfileAdded();
    }

    public interface OnProfileExpireTimeUpdateListener {
        public void onExpireTimeUpdated();
    }

    /**
     * Registers OnProfileUpdateListener to ProfileManager
     *
     * @param profileListener
     *            OnProfileUpdateListener
     */
    public void registerProfileUpdateListener(OnProfileUpdateListener profileListener);

    /**
     * Unregister OnProfileUpdateListener from ProfileManager
     *
     * @param profileListener
     *            OnProfileUpdateListener
     */
    public void unregisterProfileUpdateListener(
            OnProfileUpdateListener profileListener);

    /**
     * Registers ProfileImageDownload listener from ProfileManager
     *
     * @param fileTransferListener
     *            ZKFileTransferListener
     */
    public void registerProfileImageDownloadListener(
            ZKFileTransferListener fileTransferListener);

    /**
     * Unregister ZKFileTransferListener from Profile Manager
     *
     * @param fileTransferListener
     *            ZKFileTransferListener
     */
    public void unregisterProfileImageDownloadListener(
            ZKFileTransferListener fileTransferListener);

    /**
     * @return All Local Profile
     * @see ZKProfileManager#getAllNonSimProfile()
     * @see ZKProfileManager#getAllInActiveProfile()
     */
    public ArrayList<ZKProfile> getAllProfile();

    /**
     * @return All active Non SIM Profiles
     */
    public ArrayList<ZKProfile> getAllNonSimProfile();

    /**
     *
     * @return All inactive Non SIM Profile
     */
    public ArrayList<ZKProfile> getAllInActiveProfile();

    /**
     * @return User selected profile. It can be a sim profile or a Non Sim profile
     */
    public ZKProfile getActiveProfile();

    public boolean isContactInProfile(ZKProfile profile, long contactId);

    public void addContactToProfile(ZKProfile profile, long contactId);

    public void removeContactFromProfile(ZKProfile profile, long contactId);

    /**
     * @param profilePKId
     * @param unseenCallLogId
     */
    public void setRecentCallAsReadForProfile(long profilePKId, long unseenCallLogId);

    /**
     * @param profileId
     * @return badge count of sms for the profile
     */
    public int getSMSBadgeCount(String profileId);

    /**
     * @param profileId
     * @return badge count of voicemail for the profile
     */
    public int getVoiceMailBadgeCount(String profileId);

    /**
     * @param profileId
     * @return cursor which contains conversation of only sms
     */
    public Cursor getAllSMS(String profileId);

    /**
     * @param profileId
     * @return cursor which contains conversation of only voicemail
     */
    public Cursor getAllVoiceMail(String profileId);

    public ZKProfile getSimProfile();

    public void syncAllProfiles();

    /**
     * The result is reported through callback, not returned.
     */
    public void renewProfile(int durationId, String profileId, ZKCallbacks.ZKCommonCallback callback);

    public ZKProfile getProfileForPhoneNumber(String phoneNumber);

    public ZKProfile getProfileForProfilePkId(long profilePkId);

    public ZKProfile getProfileForProfileId(String profileId);

    public void registerSIMNumberChangedListener(OnSIMProfileChangedListener listener);

    public void unregisterSIMNumberChangedListener(OnSIMProfileChangedListener listener);

    public void setCurrentProfile(ZKProfile profile);

    /**
     * Returns names rather than profiles, since the same contactId can be added to several
     * profiles.
     */
    public ArrayList<String> getAllProfileNamesForContact(long contactId);

    /**
     * profilePKId here, as in setRecentCallAsReadForProfile, is the long key, not the String
     * profileId.
     */
    public int getTotalUnseenCallLogs(long profilePKId);

    public long composeSMSChatWithParticipants(ArrayList<ZKParticipant> participants, String message);

    public ZKBadgeInfo readBadgeInfoFromIntent(Intent intent, ZKChat.ZKChatType chatType, int smsChatNotificationId);
}
