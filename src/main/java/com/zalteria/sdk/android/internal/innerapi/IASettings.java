/*
 * Static pass-throughs that read the customer id, user token and GCM registration id from the
 * SettingsManager singleton on each call, holding no state of their own.
 */
package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.internal.common.SettingsManager;

public class IASettings {
    public static String getCustomerId() {
        return SettingsManager.getInstance().getCustomerId();
    }

    public static String getUserToken() {
        return SettingsManager.getInstance().getUserToken();
    }

    public static String getGcmRegistrationId() {
        return SettingsManager.getInstance().getGcmRegistrationId();
    }

}
