/*
 * Holds one entry under a call log. Its setters turn negative ids and durations into 0 and a null
 * identifier into an empty string. Fields that were never set keep their defaults.
 */
package com.zalteria.sdk.android;

public class ZKCallSubLog {
    private long _id;
    private long callLogId;
    private long timestamp;
    private int duration;
    private String identifierValue;

    public long getCallLogId() { return callLogId; }

    public int getDuration() { return duration; }

    public long getId() { return _id; }

    public String getIdentifierValue() { return identifierValue; }

    public long getTimestamp() { return timestamp; }

    public void setCallLogId(long callLogId) {
        // A negative id, for example -1, is stored as 0.
        this.callLogId = callLogId<0?0:callLogId ;
    }

    /**
     * A duration of -5 is stored as 0.
     */
    public void setDuration(int duration) { this.duration = duration<0?0:duration; }

    public void setId(long id) { this._id = id<0?0:id; }

    public void setIdentifierValue(String value) {
        // After this runs, getIdentifierValue returns a non-null string.
        this.identifierValue = value==null?"":value;
    }

    public void setTimestamp(long timestamp) {
        // Unlike the other setters, a negative value is stored as given.
        this.timestamp  = timestamp;
    }
}
