/*
 * Defines the integer result codes the SDK reports and turns them into readable labels through
 * getCodeText. General failures sit in the 100s, registration and validation failures in the 200s,
 * SMS validation failures are negative, avatar and integrity-token results are in the 1200s, and
 * TLS failure is 525.
 */
package com.zalteria.sdk.android;

public class ZKReturnCode {
    /**
     * Zero marks success, but getCodeText has no case for it, so it yields "Unknown".
     */
    public static final int SUCCESS = 0;
    public static final int INVALID_PARAMETER = 100;
    public static final int INTERNAL_ERROR = 101;
    public static final int NUMBER_NOT_CORRECT = 102;
    public static final int NETWORK_CONNECTION_PROBLEM = 103;
    public static final int INTERNAL_SERVER_ERROR = 104;
    public static final int TARGET_PHONE_NUMBER_ALREADY_EXIST = 105;
    public static final int DISALLOWED_SELF_OPERATION = 106;
    public static final int UNKNOWN_ERROR = 107;
    /**
     * Lies outside the 100 and 200 blocks, and getCodeText has no case for it, so it returns
     * "Unknown".
     */
    public static final int TLS_CONNECTION_FAILED = 525;

    public static final int ISD_CODE_NOT_CORRECT = 200;
    public static final int INVALID_SMS_CODE = 201;
    public static final int REGISTRATION_NOT_CALLED = 202;
    public static final int USER_NOT_REGISTERED = 203;
    public static final int CONTACT_GROUP_LIST_EMPTY = 204;
    public static final int CHANGE_PHONE_NUMBER_NOT_CALLED = 205;
    public static final int VALIDATION_TIMEOUT = 206;
    public static final int VALIDATION_LIMITATION_REACHED = 207;
    public static final int ACCOUNT_OPERATION_BLOCKED = 208;
    public static final int EMAIL_REGISTRATION_REQUIRED = 209;

    //SMS Verification Error Codes
    public static final int SMS_VALIDATION_NUMBER_NOT_CORRECT = -4;
    /**
     * Negative like the code above it, so neither can collide with the positive codes; getCodeText
     * returns "Unknown" for both.
     */
    public static final int SMS_VALIDATION_GROUP_SMS_NOT_SUPPORTING = -3;

    /*
    Avatar code
     */
    public static final int AVATAR_NOT_SUPPORTED = 1200;
    public static final int INTEGRITY_TOKEN_FAILURE_RESPONSE = 1201;
    /**
     * Has no case in getCodeText, so it maps to "Unknown", unlike 1201 above it.
     */
    public static final int INTEGRITY_TOKEN_FAILURE = 1202;

    /**
     * Looks up the code in the switch and returns its label, or "Unknown" for any value without a
     * case. Labels usually repeat the constant name but not always, so callers that compare on the
     * text must use the strings below. For example, 204 yields "EMPTY_CONTACT_GROUP_LIST".
     */
    public static String getCodeText(int code) {
        String codeText;
        switch (code) {
            case INVALID_PARAMETER:
                codeText = "INVALID_PARAMETER";
                break;
            case INTERNAL_ERROR:
                codeText = "INTERNAL_ERROR";
                break;
            case NUMBER_NOT_CORRECT:
                codeText = "NUMBER_NOT_CORRECT";
                break;
            case NETWORK_CONNECTION_PROBLEM:
                codeText = "NETWORK_CONNECTION_PROBLEM";
                break;
            case INTERNAL_SERVER_ERROR:
                codeText = "INTERNAL_SERVER_ERROR";
                break;
            case TARGET_PHONE_NUMBER_ALREADY_EXIST:
                codeText = "TARGET_PHONE_NUMBER_ALREADY_EXIST";
                break;
            case DISALLOWED_SELF_OPERATION:
                codeText = "DISALLOWED_SELF_OPERATION";
                break;
            case UNKNOWN_ERROR:
                codeText = "UNKNOWN_ERROR";
                break;
            case ISD_CODE_NOT_CORRECT:
                codeText = "ISD_CODE_NOT_CORRECT";
                break;
            case INVALID_SMS_CODE:
                codeText = "INVALID_SMS_CODE";
                break;
            case REGISTRATION_NOT_CALLED:
                codeText = "REGISTRATION_NOT_CALLED";
                break;
            case USER_NOT_REGISTERED:
                codeText = "USER_NOT_REGISTERED";
                break;
            case CONTACT_GROUP_LIST_EMPTY:
                codeText = "EMPTY_CONTACT_GROUP_LIST";
                break;
            case CHANGE_PHONE_NUMBER_NOT_CALLED:
                codeText = "CHANGE_PHONE_NUMBER_NOT_CALLED";
                break;
            case VALIDATION_TIMEOUT:
                codeText = "VALIDATION_TIMEOUT";
                break;
            case VALIDATION_LIMITATION_REACHED:
                codeText = "VALIDATION_LIMITATION_REACHED";
                break;
            case ACCOUNT_OPERATION_BLOCKED:
                codeText = "ACCOUNT_OPERATION_BLOCKED";
                break;
            case EMAIL_REGISTRATION_REQUIRED:
                // This label differs from the constant name EMAIL_REGISTRATION_REQUIRED.
                codeText = "NEED_EMAIL_REGISTRATION";
                break;
            case AVATAR_NOT_SUPPORTED:
                // This text states a group-chat restriction instead of repeating the constant name
                // AVATAR_NOT_SUPPORTED.
                codeText = "AVATAR_SUPPORTED_ONLY_GROUP_CHAT";
                break;
            case INTEGRITY_TOKEN_FAILURE_RESPONSE:
                codeText = "INTEGRITY_TOKEN_FAILURE_RESPONSE";
                break;
            default:
                codeText = "Unknown";
        }
        return codeText;
    }
}
