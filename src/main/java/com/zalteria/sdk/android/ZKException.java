package com.zalteria.sdk.android;

/**
 * An exception defined in the Zalteria SDK.
 *
 */
public class ZKException extends Throwable {
    /**
     * Extends Throwable directly, so it is a checked type and a catch (Exception) block does not
     * catch it.
     */
    private ExceptionType type;

    public ZKException(String detailsMessage, ExceptionType type) {
        super(detailsMessage);
        this.type = type;
    }

    /**
     * Retrieve the exception type.
     * 
     * @return the exception type.
     */
    public ExceptionType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Reports only the type; the detail message from the constructor is still available
        // through getMessage().
        return "ExceptionType [type=" + type + "]";
    }

    public enum ExceptionType {
        UNKNOWN, USER_BLOCKED, NOT_SUPPORTING, USER_LEFT
    };
}
