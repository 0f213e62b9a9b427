/*
 * Holds one country's calling rates and minutes as strings, plus a currency code, and converts to
 * and from CountryCallingRate. Setters turn null into "", while constructors store their arguments
 * unchanged, so fields can still be null. convertToCallingRate carries only the ISO code and the
 * two rates, parsed as floats.
 */
package com.zalteria.sdk.android.internal.common.model;

import com.zalteria.sdk.android.model.CountryCallingRate;

public class CountryListItem {
    public static final String FREE_CAMPAIGN = "FREE_CAMPAIGN";
    private String countryIso;
    private String rateFixed;
    private String rateMobile;
    private String minutesFixed;
    private String minutesMobile;
    private String currencyCode;

    public CountryListItem() {
    }

    /**
     * Both rates go through Float.parseFloat. A null rate throws NullPointerException, and an
     * empty one, which the setters store for null, throws NumberFormatException. A rate of "0.05"
     * becomes 0.05f. Currency and minutes are dropped.
     */
    public CountryCallingRate convertToCallingRate() {
        CountryCallingRate cr = new CountryCallingRate();
        cr.setCountryCode(countryIso);
        cr.setRateLandline(Float.parseFloat(rateFixed));
        cr.setRateMobile(Float.parseFloat(rateMobile));
        return cr;
    }
    public String getCountryIso() {
        return countryIso;
    }

    public String getCurrencyCode() {return  currencyCode;}

    public String getMinutesFixed() {
        return minutesFixed;
    }

    public String getMinutesMobile() {
        return minutesMobile;
    }

    public String getRateFixed() {
        return rateFixed;
    }

    public String getRateMobile() {
        return rateMobile;
    }

    /**
     * Each setter maps null to "", so the matching getter returns non-null after any set call.
     */
    public void setCountryIsoCode(String iso) {
        if (iso == null) {
            this.countryIso = "";
        } else {
            this.countryIso = iso;
        }
    }

    public void setCurrencyCode(String currencyCode) {
        if (currencyCode == null) {
            this.currencyCode = "";
        } else {
            this.currencyCode = currencyCode;
        }
    }

    public void setMinutesFixed(String minutes) {
        if (minutes == null) {
            this.minutesFixed = "";
        } else {
            this.minutesFixed = minutes;
        }
    }

    public void setMinutesMobile(String minutes) {
        if (minutes == null) {
            this.minutesMobile = "";
        } else {
            this.minutesMobile = minutes;
        }
    }

    public void setRateFixed(String rate) {
        if (rate == null) {
            this.rateFixed = "";
        } else {
            this.rateFixed = rate;
        }
    }

    public void setRateMobile(String rate) {
        if (rate == null) {
            this.rateMobile = "";
        } else {
            this.rateMobile = rate;
        }
    }

    /**
     * Rates are rendered with String.valueOf, so 0.05f becomes "0.05", which convertToCallingRate
     * parses back to the same float. Minutes stay null.
     */
    public CountryListItem(String currencyCode, CountryCallingRate rate) {
        this.currencyCode = currencyCode;
        this.countryIso = rate.getCountryCode();
        this.rateFixed = String.valueOf(rate.getRateLandline());
        this.rateMobile = String.valueOf(rate.getRateMobile());
    }

    /**
     * Both rates stay null here, so convertToCallingRate fails until setRateFixed and
     * setRateMobile have been called.
     */
    public CountryListItem(String iso, String currencyCode) {
        this.countryIso = iso;
        this.currencyCode = currencyCode;
    }
    public CountryListItem(String iso, String currencyCode, String rateFixed, String rateMobile, String minutesFixed, String minutesMobile) {
        this.countryIso = iso;
        this.rateFixed = rateFixed;
        this.rateMobile = rateMobile;
        this.minutesFixed = minutesFixed;
        this.minutesMobile = minutesMobile;
        this.currencyCode = currencyCode;
    }
}
