package com.zalteria.sdk.android.internal.innerapi.model;

import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;

/**
 * This is a helper class for getting the phone number type
 */

public class IAPhoneNumberHelper {

    /**
     * Get the phone number type
     *
     * @param phoneNumber the phone number
     * @return {@link ZKTelephony.ZKPhoneNumberType}
     */
    public static ZKTelephony.ZKPhoneNumberType getPhoneNumberType(String phoneNumber) {
        // Delegates straight to ZKPhoneNumberUtil with no checks here, so null or malformed input
        // behaves however that utility handles it.
        return ZKPhoneNumberUtil.getPhoneNumberType(phoneNumber);
    }
}
