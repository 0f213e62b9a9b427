package com.zalteria.sdk.android;

/**
 * One in-app product offered through Google Play, as listed by the server: the Play product id,
 * its currency and its value.
 */
public class ZKGoogleInAppProduct {

    private String id;
    private String currency;
    private double value;

    /**
     * @return the Google Play product id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the value of the product in its currency, 0 when the server gave none
     */
    public double getValue() {
        return value;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
