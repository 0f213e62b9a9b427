/*
 * Holds one country's calling rates as floats, one for mobile and one for landline, keyed by a
 * country code string, with plain getters and setters.
 */
package com.zalteria.sdk.android.model;

public class CountryCallingRate {
    private String countryCode;
    private float rateMobile;
    private float rateLandline;


    @Override
    public String toString() {
        // Joins the three fields with " , ". An unset instance prints "null , 0.0 , 0.0".
        return this.countryCode + " , " + this.rateMobile + " , " + this.rateLandline;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public float getRateLandline() {
        return rateLandline;
    }

    public float getRateMobile() {
        return rateMobile;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setRateLandline(float rateLandline) {
        this.rateLandline = rateLandline;
    }

    public void setRateMobile(float rateMobile) {
        this.rateMobile = rateMobile;
    }
}
