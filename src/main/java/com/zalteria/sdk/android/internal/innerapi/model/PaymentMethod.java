package com.zalteria.sdk.android.internal.innerapi.model;

import java.io.Serializable;

/**
 * A payment method the server offers for buying credit, for example "IA" for in-app billing.
 * Serializable so the chosen method can be passed in a Bundle.
 */
public class PaymentMethod implements Serializable {

    private final String id;
    private final String description;

    public PaymentMethod(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
