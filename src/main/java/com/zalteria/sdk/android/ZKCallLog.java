package com.zalteria.sdk.android;

/**
 * Call log entity. Fields are protected, so subclasses can fill them directly. Defaults are: id 0,
 * one sub log, profile -1 and type UNKNOWN; destinationType stays null until set.
 */
public class ZKCallLog {

    public static enum CallLogType {

        /**
         * unknown call behavior
         */
        UNKNOWN(0),
        /**
         * originating call behavior
         */
        OUTGOING(1),
        /**
         * incoming call behavior
         */
        INCOMING(2),
        /**
         * missed call behavior
         */
        MISSED(3);

        /**
         * Numeric code stored with each constant. valueOf(int) maps by this id, not by declaration
         * position.
         */
        private final int id;

        private CallLogType(int id) {
            this.id = id;
        }

        public int getValue() { return id; }

        /**
         * Overloads the compiler-generated valueOf(String). Any id other than 1, 2 or 3 maps to
         * UNKNOWN, including 0 and negative values: for example, valueOf(7) returns UNKNOWN.
         */
        public static CallLogType valueOf(int id) {
            switch (id) {
                case 1:
                    return OUTGOING;
                case 2:
                    return INCOMING;
                case 3:
                    return MISSED;
                default:
                    return UNKNOWN;
            }
        }
    }

    protected long _id = 0;
    protected long identifierId;
    protected long contactId;
    protected int lastDuration;
    protected long lastSubCallLogId;
    /**
     * A new entry counts itself as one sub log.
     */
    protected int numberOfSubCallLog = 1;
    protected String callId;
    protected long timestamp;
    protected String normalizedValue;
    protected String value;
    protected String displayName;
    protected boolean isConference;
    protected String displayNameAlt;
    protected int numberOfUnSeenLogs;
    /**
     * Not null by default, though setType stores whatever it is given, including null.
     */
    protected CallLogType type = CallLogType.UNKNOWN;
    protected ZKTelephony.CallDestinationType destinationType;
    /**
     * -1 is the default when no profile is set.
     */
    protected long profileId = -1;

    /**
     * Get call id
     * @return call id
     */
    public String getCallId() { return callId; }

    /**
     * Get contact id
     * @return contact id
     */
    public long getContactId() { return contactId; }

    /**
     * Get call destination type
     * @return call destination type
     */
    public ZKTelephony.CallDestinationType getDestinationType() { return destinationType; }

    /**
     * Get call log display name
     * @return call log display name
     */
    public String getDisplayName() { return displayName; }

    /**
     * Get call log id
     * @return call log id
     */
    public long getId() { return _id; }

    /**
     * Get call log identifier id
     * @return call log identifier id
     */
    public long getIdentifierId() { return identifierId; }

    /**
     * Get call log last duration
     * @return call log last duration
     */
    public int getLastDuration() { return lastDuration; }

    /**
     * Get last sub call log id
     * @return last sub call log id
     */
    public long getLastSubCallLogId() { return lastSubCallLogId; }

    /**
     * Get call log normalized number value
     * @return call log normalized value
     */
    public String getNormalizedValue() { return normalizedValue; }

    /**
     * Get number of sub call logs
     * @return number of sub call logs
     */
    public int getNumberOfSubCallLog() { return numberOfSubCallLog; }

    /**
     * Get unseen log count
     * @return the unseen log count
     */
    public int getNumberOfUnSeenLog() { return numberOfUnSeenLogs; }

    /**
     * Get profile ID
     * @return profile ID
     */
    public long getProfileId() { return profileId; }

    /**
     * Get time of call log
     * @return call log time
     */
    public long getTimestamp() { return timestamp; }

    /**
     * Get call log type
     * @return call log type
     */
    public CallLogType getType() { return type; }

    /**
     * Get call log number value
     * @return call log number value
     */
    public String getValue() { return value; }

    /**
     * Whether this call is conferenced
     * @return Whether or not the call is conferenced call
     */
    public boolean isConference() {
        return isConference;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setConference(boolean conference) {
        isConference = conference;
    }

    public void setContactId(long contactId) { this.contactId = contactId; }

    public void setDestinationType(ZKTelephony.CallDestinationType destinationType) { this.destinationType = destinationType; }

    public void setDisplayName(String name) { displayName = name; }

    public void setId(long logId) { _id = logId; }

    public void setIdentifierId(long identifierId) { this.identifierId = identifierId; }

    public void setLastDuration(int duration) { this.lastDuration = duration; }

    public void setLastSubCallLogId(long logId) { lastSubCallLogId = logId; }

    public void setNormalizedValue(String value) {
        normalizedValue = value;
    }

    public void setNumberOfSubCallLog(int count) { numberOfSubCallLog = count; }

    public void setNumberOfUnSeenLog(int count) {
        numberOfUnSeenLogs = count;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public void setTimestamp(long time) {
        timestamp = time;
    }

    public void setType(CallLogType callLogType) {
        type = callLogType;
    }

    public void setValue(String value) { this.value = value; }
}
