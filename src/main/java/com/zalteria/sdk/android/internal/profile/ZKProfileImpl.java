/*
 * Holds one profile's cached fields and keeps three copies in step: the object itself, the local
 * store reached through ProfileDAO, and the server reached through ZKProfileManagerImpl. Getters
 * only read fields, and the plain setters only assign them without touching storage or the server.
 * Name, availability and voice-mail changes write to ProfileDAO first, then update the field, then
 * send one key/value pair ("name", "available" or "voice_mail") to the server. Deletion runs the
 * other way: the server delete comes first, and the local row goes only when it succeeds. Only the
 * name, availability and delete calls start a thread of their own.
 */
package com.zalteria.sdk.android.internal.profile;

import android.net.Uri;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.internal.main.ZKFileTransferManager;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;

import java.io.File;

public class ZKProfileImpl implements ZKProfile {
    private static final boolean DBG = false;
    private static final String TAG = ZKProfileImpl.class.getSimpleName();

    private boolean isActive;
    private boolean isSimProfile;
    private long id;
    private String profileName;
    private String profileNumber;
    private String profileId;
    private String profileLocalImagePath;
    private String expire;

    private String country;
    private String city;
    private String state;

    private String voiceMailPath;

    private Availability availability;
    private VoiceMailSetting voiceMailSetting;

    @Override
    public void deleteProfile(final ZKCallbacks.ZKCommonCallback callback) {
        // Captured here because inside the anonymous classes below `this` means the Runnable or
        // the callback, not the profile that ProfileDAO must delete.
        final ZKProfileImpl currentProfile = this;

        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ZKProfileManagerImpl.getInstance().deleteProfile(getProfileId(), new ZKCallbacks.ZKCommonCallback() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // On error only the caller is told; the local copy stays in ProfileDAO.
                        callback.onError(errorCode, errorMessage);
                    }

                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                        // Remove the local copy only after the server has deleted the profile
                        ProfileDAO.getInstance().deleteProfile(currentProfile);
                    }
                });
            }
        }, "Update_Name");

        updateThread.start();

    }

    @Override
    public void disableVoiceMail() {
        // Same three steps as enableDefaultVoiceMail: local store, then field, then server. The
        // field must be set before updateVoiceMailInServer, which reads it.
        ProfileDAO.getInstance().updateVoiceMailSettings(VoiceMailSetting.Off, this);
        voiceMailSetting = VoiceMailSetting.Off;
        updateVoiceMailInServer();
    }

    @Override
    public void enableDefaultVoiceMail() {
        ProfileDAO.getInstance().updateVoiceMailSettings(VoiceMailSetting.Default, this);
        voiceMailSetting = VoiceMailSetting.Default;
        updateVoiceMailInServer();
    }

    @Override
    public Availability getAvailabilityStatus() {
        return availability;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public String getExpire() {
        return expire;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getProfileId() {
        return profileId;
    }

    @Override
    public Uri getProfileImageUri() {

        // Covers both null and "": with no stored path the caller gets null rather than a Uri for
        // an empty file name.
        if (TextUtils.isEmpty(profileLocalImagePath)) {
            return null;
        }

        return Uri.fromFile(new File(profileLocalImagePath));
    }

    @Override
    public String getProfileName() {
        return profileName;
    }

    @Override
    public String getProfileNumber() {
        return profileNumber;
    }

    public String getState() {
        return state;
    }

    @Override
    public String getVoiceMailPath() {
        return voiceMailPath;
    }

    @Override
    public VoiceMailSetting getVoiceMailSetting() {
        return voiceMailSetting;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public boolean isSimProfile() {
        return isSimProfile;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setAvailability(Availability availability) {
        this.availability = availability;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public boolean setCustomVoiceMail(String localVoiceMailPath) {
        // Without a new file, switch back to the previously uploaded custom voice mail if there is one
        if (TextUtils.isEmpty(localVoiceMailPath)) {
            // No new file and no earlier upload: returns false and changes nothing, neither
            // locally nor on the server.
            if (TextUtils.isEmpty(voiceMailPath)) {
                return false;
            }
            ProfileDAO.getInstance().updateVoiceMailSettings(VoiceMailSetting.Custom, this);
            voiceMailSetting = VoiceMailSetting.Custom;
            updateVoiceMailInServer();
            return true;
        }

        // The local store records the new local path before the upload starts.
        ProfileDAO.getInstance().updateCustomVoiceMail(localVoiceMailPath, this);
        File voiceMailFile = new File(localVoiceMailPath);
        Uri localVoiceMailUri = Uri.fromFile(voiceMailFile);

        // voiceMailPath takes whatever uploadFile returns, and that value is what a later call
        // with an empty path falls back on.
        this.voiceMailPath = ProfileImageHandler.getInstance().uploadFile(localVoiceMailUri, ZKFileTransferManager.Category.ProfileVoiceMail, getProfileId(), getId());

        voiceMailSetting = VoiceMailSetting.Custom;

        updateVoiceMailInServer();

        return true;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setProfileImageUri(String imageUri, long id) {
        // The field keeps the path returned by ProfileImageHandler, not the imageUri string passed
        // in, so getProfileImageUri is built from that returned path.
        profileLocalImagePath = ProfileImageHandler.getInstance().setProfileImageUri(imageUri, id);
    }

    public void setProfileName(String name) {
        profileName = name;
    }

    public void setProfileNumber(String profileNumber) {
        this.profileNumber = profileNumber;
    }

    public void setSimProfile(boolean simProfile) {
        isSimProfile = simProfile;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setVoiceMailPath(String voiceMailPath) {
        this.voiceMailPath = voiceMailPath;
    }

    public void setVoiceMailSetting(VoiceMailSetting voiceMailSetting) {
        this.voiceMailSetting = voiceMailSetting;
    }

    private void updateVoiceMailInServer() {
        // The server receives the enum's declaration position as text, so reordering the
        // VoiceMailSetting constants changes the value sent for the same setting. This call runs
        // on the caller's thread, unlike the name and availability updates.
        ZKProfileManagerImpl.getInstance().updateProfile(getProfileId(), "voice_mail",
                String.valueOf(voiceMailSetting.ordinal()));
    }

    @Override
    public void updateAvailabilityStatus(final Availability availability) {
        // Local store and field are updated on the caller's thread; only the server call moves to
        // the background thread. availability is final so the Runnable can capture it.
        ProfileDAO.getInstance().updateAvailabilityStatus(id, availability);
        this.availability = availability;

        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // As with voice mail, the server gets the ordinal, so the order of the
                // Availability constants is part of what it receives.
                ZKProfileManagerImpl.getInstance().updateProfile(getProfileId(), "available",
                        String.valueOf(availability.ordinal()));
            }
        }, "Update_Availability");
        updateThread.start();
    }

    @Override
    public void updateProfileImage(Uri imageUri) {
        // The value returned by uploadFile is discarded, so profileLocalImagePath and
        // getProfileImageUri stay as they were.
        ProfileImageHandler.getInstance().uploadFile(imageUri, ZKFileTransferManager.Category.ProfileImage, getProfileId(), getId());
    }

    @Override
    public void updateProfileName(final String name) {
        // Same order as updateAvailabilityStatus: local store, then field, then a background
        // thread for the server update keyed "name".
        ProfileDAO.getInstance().updateProfileName(id, name);
        profileName = name;

        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ZKProfileManagerImpl.getInstance().updateProfile(getProfileId(), "name", name);
            }
        }, "Update_Name");

        updateThread.start();
    }

    @Override
    public String toString() {
        // Every field except id appears here; null fields print as "null".
        return "Profile Name :" + profileName + " Number :" + profileNumber + " isActive :" + isActive +
                " isSimProfile :" + isSimProfile + " country :" + country + " city :" +
                city + " state :" + state + " profileId :" + profileId + " profileLocalImagePath :" +
                profileLocalImagePath + " availability :" + availability + " voiceMailSetting :" +
                voiceMailSetting + " voiceMailPath :" + voiceMailPath + " expire :" + expire;
    }
}
