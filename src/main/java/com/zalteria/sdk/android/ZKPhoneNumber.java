/*
 * Adds a country ISO code and a normalized value to ZKIdentifier; null turns into an empty string
 * when the value is read and when the code is set.
 */
package com.zalteria.sdk.android;

/**
 * A telephone identifier with its normalized value and country ISO code.
 * 
 */
public class ZKPhoneNumber extends ZKIdentifier {
    protected String countryISO;
    protected String normalizedValue;

    /**
     * Returns null until setCountryISO is first called.
     */
    public String getCountryISO() {
        return countryISO;
    }

    public String getNormalizedValue() {
        if (normalizedValue == null) {

            return "";
        }
        return normalizedValue;
    }

    public void setCountryISO(String isoCode) {
        if (isoCode == null) {
            countryISO = "";
        } else {
            this.countryISO = isoCode;
        }
    }

    public void setNormalizedValue(String normalizedValue) {
        this.normalizedValue = normalizedValue;
    }
}
