/*
 * Serializable record of one country's dialing data: an ISO code, an ISD code, and two regex
 * strings for international and local number formats. All four fields start null and are only
 * stored and returned by plain accessors, and nothing here compiles or checks the patterns.
 */
package com.zalteria.sdk.android.internal.common.model;

import java.io.Serializable;

public class CountryCode implements Serializable {
    /**
     * Kept at 1 so that serialized objects stay readable while the field types stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private String internationalRegex;
    private String isdCode;
    private String localRegex;
    private String isoCode;

    public String getInternationalRegex() {
        return this.internationalRegex;
    }

    public String getIsdCode() {
        return this.isdCode;
    }

    public String getIsoCode() {
        return this.isoCode;
    }

    public String getLocalRegex() {
        return this.localRegex;
    }

    public void setInternationalRegex(String internationalRegex) {
        this.internationalRegex = internationalRegex;
    }

    public void setIsdCode(String isdCode) {
        this.isdCode = isdCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public void setLocalRegex(String localRegex) {
        this.localRegex = localRegex;
    }
}
