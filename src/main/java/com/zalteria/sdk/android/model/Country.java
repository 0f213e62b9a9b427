package com.zalteria.sdk.android.model;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;

import java.io.Serializable;
import java.util.Locale;

/**
 * A country as offered for registration: display name, ISD (calling) code without "+", and ISO
 * 3166 country code. Serializable so it can travel in intents.
 */
public class Country implements Serializable {

    private String name;
    private String isdCode;
    private String countryCode;

    /**
     * The country used when the server tells nothing about the user's country: the SDK's default
     * region (ZKPhoneNumberUtil.DEFAULT_REGION_CODE), its calling code and its name in the device
     * language.
     */
    public static Country getDefaultCountry() {
        String regionCode = ZKPhoneNumberUtil.DEFAULT_REGION_CODE;
        Country country = new Country();
        country.setCountryCode(regionCode);
        country.setIsdCode(String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode)));
        country.setName(new Locale("", regionCode).getDisplayCountry());
        return country;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the calling code without "+", for example "44"
     */
    public String getIsdCode() {
        return isdCode;
    }

    /**
     * @return the ISO 3166 alpha-2 code, for example "GB"
     */
    public String getCountryCode() {
        return countryCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIsdCode(String isdCode) {
        this.isdCode = isdCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
