package com.belbelio.android.interfaces;

/**
 * Implemented by screens that show the user's credit balance.
 */
public interface ZalteriaCreditInterface {

    /**
     * Shows the given balance in the given currency.
     *
     * @param userCredit   the balance
     * @param currencyCode the currency code of the balance, for example "EUR"
     */
    void setUserCredit(float userCredit, String currencyCode);
}
