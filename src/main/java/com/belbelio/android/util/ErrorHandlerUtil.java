/*
 * Turns a numeric error code into a user-facing message taken from string resources, with a
 * generic error text for any code not listed.
 */
package com.belbelio.android.util;

import com.belbelio.android.R;

public class ErrorHandlerUtil {

    public static String getErrorMessage(int errorCode) {
        String message;

        // Some codes share one message: 101 and 104 give the minor-technical-problems text, and
        // 206 and 208 give the code-expired text. Any other code, such as 300, falls to the
        // default case. Every path, including the default, assigns message before it is returned.
        switch (errorCode) {
            case 104 :
            case 101:
                message = Utility.getStringResource(R.string.ERROR_minor_technical_problems_text);
                break;

            case 105 :
                message = Utility.getStringResource(R.string.ERROR_cant_change_phone_number_already_exists_text);
                break;

            case 103 :
                message = Utility.getStringResource(R.string.ERROR_service_unavailable_text);
                break;

            case 200 :
                message = Utility.getStringResource(R.string.ERROR_invalid_country_code);
                break;

            case 102 :
                message = Utility.getStringResource(R.string.PROFILE_CHANGEPHONE_phone_number_format_warning);
                break;

            case 201 :
                message = Utility.getStringResource(R.string.SMSCODE_wrong_code_message);
                break;

            case 208:
            case 206:
                message = Utility.getStringResource(R.string.SMSCODE_code_expired_message);
                break;

            case 207:
                message = Utility.getStringResource(R.string.SMSCODE_registration_limit_reached);
                break;
            default:
                message = Utility.getStringResource(R.string.COMMON_Error_occured);
                break;
        }
        return message;
    }
}
