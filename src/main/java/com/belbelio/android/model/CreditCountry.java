/*
 * Holds one country's calling-rate data and turns its country code into a lowercase display name
 * for lists shown to the user.
 */
package com.belbelio.android.model;

import android.text.TextUtils;

import com.zalteria.sdk.android.internal.innerapi.IAContactsManager;
import com.zalteria.sdk.android.model.CountryCallingRate;

import java.util.HashMap;
import java.util.Locale;

public class CreditCountry {

    public String countryCode; // ISO 3166-1-alpha-2 format
    @Deprecated
    public CountryCallingRate callingRate;
    /**
     * Starts as an empty map rather than null, so callers can read or put rates without a null
     * check.
     */
    public HashMap<String, Double> rates = new HashMap<>();
    public int headerId;
    public IAContactsManager.TopCountry topCountry;

    @Override
    public String toString() {
        // User facing display name; a TopCountry entry shows no name
        String countryName = "";
        if (topCountry != null) return countryName;
        // The deprecated callingRate's code takes priority over countryCode when both are set. For
        // example, code "DE" under an English default locale gives "germany". With neither set,
        // the empty string is returned.
        if (callingRate != null && callingRate.getCountryCode() != null) {
            Locale locale = new Locale("", callingRate.getCountryCode());
            countryName = locale.getDisplayCountry().toLowerCase();
        } else if (!TextUtils.isEmpty(countryCode)) {
            Locale locale = new Locale("", countryCode);
            countryName = locale.getDisplayCountry().toLowerCase();
        }
        return countryName;
    }
}
