/*
 * Holds a currency code, a denomination and an integer multiplicant, together with a rate table
 * that maps a string key to a second map from string keys to double values. The three scalar
 * fields have getters and setters.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import java.util.HashMap;

public class VykeRates {
    private String denomination;
    private String currencyCode;
    private int multiplicant;
    private HashMap<String, HashMap<String, Double>> rates;

    public VykeRates(String currencyCode, String denomination, int multiplicant) {
        this.currencyCode = currencyCode;
        this.denomination = denomination;
        this.multiplicant = multiplicant;
        // The table is created empty here and has no setter, so getRates never returns null and
        // callers fill it through the returned map.
        rates = new HashMap<String, HashMap<String, Double>>();

    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDenomination() {
        return denomination;
    }

    public int getMultiplicant() {
        return multiplicant;
    }

    public HashMap<String, HashMap<String, Double>> getRates() {
        return rates;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDenomination(String denomination) {
        this.denomination = denomination;
    }

    public void setMultiplicant(int multiplicant) {
        this.multiplicant = multiplicant;
    }
}
