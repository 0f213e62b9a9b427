/*
 * Bean for one call-log row: number, date, duration, and missed, PSTN and incoming flags. It is
 * read and written only through its getters and setters. Every field starts at its Java default,
 * so an unset date or duration reads 0 and every flag reads false.
 */
package com.belbelio.android.model;

public class ZalteriaCallLogModel {

    private String phoneNumber;
    private long date;
    private boolean isMissedCall;
    private boolean isPSTN;
    private boolean isIncoming;
    /**
     * Stored as an int while date is a long; no unit is enforced here, so callers must agree on
     * one.
     */
    private int duration;

    public long getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public boolean isMissedCall() {
        return isMissedCall;
    }

    public boolean isPSTN() {
        return isPSTN;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setIncoming(boolean isIncoming) {
        this.isIncoming = isIncoming;
    }

    public void setMissedCall(boolean isMissedCall) {
        this.isMissedCall = isMissedCall;
    }

    public void setPSTN(boolean isPSTN) {
        this.isPSTN = isPSTN;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
