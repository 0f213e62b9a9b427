/*
 * Contact subtype that adds one phone number and a region code to ZKContact, both with a plain
 * setter and getter.
 */
package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.ZKContact;

/**
 * A contact with a single phone number and its region code.
 */
public class ZKIntlContact extends ZKContact {
    protected String phoneNumber;
    protected String regionCode;

    public void setPhoneNumber(String pnumber) {
        this.phoneNumber = pnumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public String getRegionCode() {
        return regionCode;
    }

    @Override
    public String toString() {
        // Shows the inherited displayName, so a null name renders as an empty string rather than
        // the text null.
        return (displayName == null ? "" : displayName);
    }
}
