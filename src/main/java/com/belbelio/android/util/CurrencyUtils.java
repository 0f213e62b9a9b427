/*
 * Maps currency codes to the label of their smaller unit and picks a currency the SDK account
 * supports. The unit table lives in one shared instance built on first use, so callers reach
 * getLowerDenominationCurrency through getInstance. The supported-currency check is static and
 * asks the SDK account manager on every call.
 */
package com.belbelio.android.util;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.HashMap;

public class CurrencyUtils {

    private static CurrencyUtils mInstance = null;

    private CurrencyUtils() {
        mLowerDenominationMap = new HashMap<String, String>();
        mLowerDenominationMap.put("USD", "\u00a2");
        mLowerDenominationMap.put("EUR", "\u00a2");
        mLowerDenominationMap.put("AUD", "\u00a2");
        mLowerDenominationMap.put("INR", "p");
        mLowerDenominationMap.put("GBP", "p");
        mLowerDenominationMap.put("SEK", "\u00f6re");
        mLowerDenominationMap.put("NOK", "\u00f6re");
        mLowerDenominationMap.put("CAD", "\u00a2");
        mLowerDenominationMap.put("CNY", "\u00a2");
        mLowerDenominationMap.put("NZD", "c");
        mLowerDenominationMap.put("DKR", "\u00f6re");
        mLowerDenominationMap.put("DKK", "\u00f6re");
        mLowerDenominationMap.put("HKD", "\u00a2");
        mLowerDenominationMap.put("ILS", "agorot");
        mLowerDenominationMap.put("ZAR", "c");
        mLowerDenominationMap.put("MXN", "\u00a2");
        mLowerDenominationMap.put("RUB", "kopeks");
        mLowerDenominationMap.put("SAR", "halala");
        mLowerDenominationMap.put("SGD", "c");
        mLowerDenominationMap.put("TRY", "kr");
        mLowerDenominationMap.put("AED", "fils");
    }

    /**
     * Returns null for a null or empty code and for any code not in the table. The lookup is
     * case-sensitive, so "GBP" gives "p" but "gbp" gives null.
     */
    public String getLowerDenominationCurrency(String currencyCode) {
        if (TextUtils.isEmpty(currencyCode)) {
            return null;
        }
        String lowerDenomination = mLowerDenominationMap.get(currencyCode);
        if (TextUtils.isEmpty(lowerDenomination)) {
            return null;
        }
        return lowerDenomination;
    }

    /**
     * The first call builds the instance and fills the table; later calls return that same
     * instance.
     */
    public static CurrencyUtils getInstance() {
        if (mInstance == null) {
            mInstance = new CurrencyUtils();
        }
        return mInstance;
    }

    private HashMap<String, String> mLowerDenominationMap;

    /**
     * Compares case-insensitively against the SDK's available currencies and returns the SDK's own
     * spelling. For example, "usd" gives "USD" if that code is listed. A null or unlisted code
     * gives "GBP".
     */
    public static String getDefaultCurrencyIfProvidedNotSupported(String currency) {
        String defaultCurrency = null;

        for (String curr : ZalteriaSDK.getAccountManager().getAvailableCurrencies()) {
            if (curr.equalsIgnoreCase(currency)) {
                defaultCurrency = curr;
                break;
            }
        }

        return defaultCurrency == null ? "GBP" : defaultCurrency;
    }
}
