/*
 * Holds an account credit amount with its currency code and last sync time, plus an expiry date
 * that only the setter fills. The two constructors take the credit either as text or as a boxed
 * float.
 */
package com.zalteria.sdk.android.model;

import java.util.Date;

public class CreditInfo {
    private float credit;
    private String currencyCode;
    private long lastSyncTime;
    private Date expireDate;

    public CreditInfo(String credit, String currencyCode, long lastSyncTime) {
        // "12.5" parses to 12.5, while "abc" throws NumberFormatException and leaves 0.0. A null
        // string throws NullPointerException, which this catch does not handle.
        float fCredit = 0.0f;
        try {
            fCredit = Float.valueOf(credit);
        } catch (NumberFormatException e) {
            // unparsable credit stays 0
        }
        this.credit = fCredit;
        this.currencyCode = currencyCode;
        this.lastSyncTime = lastSyncTime;
    }

    public CreditInfo(Float f, String currencyCode, long lastSyncTime) {
        // Unboxing means a null Float throws NullPointerException here.
        this.credit = f;
        this.currencyCode = currencyCode;
        this.lastSyncTime = lastSyncTime;
    }

    @Override
    public String toString() {
        // The expiry date is not included.
        return this.credit + " , " + this.currencyCode + " , " + this.lastSyncTime;
    }

    public float getCredit() {
        return credit;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setCredit(float credit) {
        this.credit = credit;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;

    }
}
