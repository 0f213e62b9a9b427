package com.zalteria.sdk.android;

import android.net.Uri;

import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;

/**
 * Defines properties of Zalteria Profile
 */
public interface ZKProfile {

    /**
     * Profile availability status
     */
    public static enum Availability {
        /**
         * Three statuses accepted by updateAvailabilityStatus and returned by
         * getAvailabilityStatus.
         */
        On,
        Off,
        DoNotDisturb
    }

    /**
     * Defines the custom voice mail setting for profile.
     */
    public static enum VoiceMailSetting {
        Default,  // Custom Voice Mail is based on the default number
        Off,      // Custom Voice Mail is switched off so no message / call is redirected for Custom Message
        Custom   // Custom Voice Mail is based on Custom Number
    }

    /**
     * Profile states
     */
    public static enum State {
        /**
         * Profile state Created
         */
        Created,
        /**
         * Profile state Deleting
         */
        Deleting
    }

    /**
     *
     * @return Profile Image file or Default image as URI
     */
    public Uri getProfileImageUri();

    /**
     *
     * @return Profile expire time (yyyy-MM-dd)
     */
    public String getExpire();

    public String getCountry();

    public String getCity();

    public String getVoiceMailPath();

    public Availability getAvailabilityStatus();

    public void  updateAvailabilityStatus(Availability availability);

    VoiceMailSetting getVoiceMailSetting();

    /**
     * Gets Does this profile is the default profile that is come with SIM Card
     */
    public boolean isSimProfile();

    /**
     * check the profile activate status (Active/Deactive).
     * Deactivate mean profile is deleted (not void) by the Customer
     */
    public boolean isActive();

    /**
     * The long id and the String profile id are separate values; ZKProfileManager has lookups
     * taking a long key and others taking a String id.
     */
    public long getId() ;

    public String getProfileId();

    public String getProfileNumber();

    public String getProfileName();

    public void updateProfileName(String profileName);

    public void updateProfileImage(Uri localImagePath);

    /**
     * Deletes this profile
     */
    public void deleteProfile(ZKCallbacks.ZKCommonCallback callback);


    /**
     * Enables the default Custom Voice Mail associated with this Profile. Custom Voice Mail is based on Default Number.
     */
    void enableDefaultVoiceMail();

    /**
     * Disable Custom Voice Mail associated with this Profile. No voice mail will be recorder for this profile.
     * No Voice call will be redirected for Custom Voice Mail.
     */
    void disableVoiceMail();

    /**
     * Enable the Custom Message for CVM associated with this Profile. And set CVM Number as Custom number
     *          Custom Number can be any Zalteria Profile. it can be a different Zalteria Profile or this one.
     * @return true if the Custom Number is set successfully for this Profile
     */
    boolean setCustomVoiceMail(String customNumber);

    /**
     * Returns string representation of this profile.
     */
    @Override
    public String toString();

    /**
     * Collects settings for a new profile. build() passes the builder itself to
     * ZKProfileManagerImpl.createProfile, which can read it through the getters below.
     */
    class ZKProfileBuilder {

        private static final String TAG = "ZKProfileBuilder";
        private static final boolean DBG = false;

        private boolean isSimProfile;

        // Common Property for Zalteria Profile
        private String profileName;
        /**
         * Stays 0 unless setDurationId is called.
         */
        private int durationId = 0;
        private ZKProfile.State profileState;

        // Properties for Server profile
        private boolean isSyncedWithServer;
        private String serverProfileId;
        private String phoneNumber;
        private String city;
        private String country;
        private String state;
        private int cityId;

        private String profileImageServerPath;
        private String profileImageLocalPath;
        private boolean isProfileImageDownloaded;
        private long expiryDate;
        private long activationDate;
        private boolean muteNotifications;
        private int callBadgeCount;
        private int smsBadgeCount;
        private int imBadgeCount;
        private int voiceMailBadgeCount;
        private int status;
        private ZKCallbacks.ZKCommonCallback callback;

        /**
         * A builder never starts as a SIM profile, and no setter here changes that.
         */
        public ZKProfileBuilder(String profileName) {
            this.profileName = profileName;
            this.isSimProfile = false;
        }


        /**
         * Returns nothing. Any outcome must come through the callback set with setCallback, which
         * is null if it was never set.
         */
        public void build() {
            ZKProfileManagerImpl.getInstance().createProfile(this);
        }

        public ZKCallbacks.ZKCommonCallback getCallback() {
            return callback;
        }

        public String getCity() {
            // Replaces a missing city with "" and keeps it. This getter never returns null, but it
            // does write the field.
            if (city == null ) city = "";
            return city;
        }

        public int getCityId() {
            return cityId;
        }

        /**
         * Unlike getCity and getState, this returns null when no country was set.
         */
        public String getCountry() {
            return country;
        }

        public int getDurationId() {
            return durationId;
        }

        public String getProfileName() {
            return profileName;
        }

        public String getState() {
            // Same null-to-empty rule as getCity.
            if (state == null) state = "";
            return state;
        }

        /**
         * Setters return this so calls can be chained before build().
         */
        public ZKProfileBuilder setCallback(ZKCallbacks.ZKCommonCallback callback) {
            this.callback = callback;
            return this;
        }

        public ZKProfileBuilder setCity(String city) {
            this.city = city;
            return this;
        }

        /**
         * cityId is stored apart from the city name; nothing here keeps the two in step.
         */
        public ZKProfileBuilder setCityId(int cityId) {
            this.cityId = cityId;
            return this;
        }

        public ZKProfileBuilder setCountry(String country) {
            this.country = country;
            return this;
        }

        public ZKProfileBuilder setDurationId(int durationId) {
            this.durationId = durationId;
            return this;
        }

        public ZKProfileBuilder setState(String state) {
            this.state = state;
            return this;
        }

    }

}
