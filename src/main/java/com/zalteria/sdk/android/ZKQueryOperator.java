package com.zalteria.sdk.android;

/**
 * Comparison operators for query criteria. getValue gives the SQL operator text, which criteria
 * put between the column and the value.
 */
public enum ZKQueryOperator {
    EQUAL("="),
    NOT_EQUAL("!="),
    GREATER_THAN(">"),
    GREATER_THAN_EQUAL(">="),
    LESS_THAN("<"),
    LESS_THAN_EQUAL("<=");

    private final String value;

    ZKQueryOperator(String value) {
        this.value = value;
    }

    /**
     * @return the SQL operator, for example "&gt;=" for GREATER_THAN_EQUAL
     */
    public String getValue() {
        return value;
    }
}
