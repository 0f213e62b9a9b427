package com.zalteria.sdk.android;

/**
 * An exception defined in the Zalteria file transfer module.
 * 
 */
public class ZKFileTransferException extends Throwable {
    /**
     * Like ZKException this extends Throwable, so catch (Exception) does not catch it and callers
     * must declare or catch it explicitly.
     */
    private ExceptionType type;

    public ZKFileTransferException(String detailsMessage, ExceptionType type) {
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
        // Only the type is printed; getMessage() still returns the detail text.
        return "ZKFileTransferException [type=" + type + "]";
    }

    public enum ExceptionType {
        UNKNOWN, USER_CANCELED, NETWORK_PROBLEM, FILE_TOO_BIG, FILE_NOT_EXIST, FILE_NOT_VALID, NO_FILE_ACCESS, USER_BLOCKED
    }
}
