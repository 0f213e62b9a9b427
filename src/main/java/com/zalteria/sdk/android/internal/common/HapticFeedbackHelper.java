/*
 * Reports whether the system haptic feedback setting is on. A missing setting reads as 0, any
 * nonzero value means true, and any exception during the lookup yields false.
 */
package com.zalteria.sdk.android.internal.common;

import android.content.ContentResolver;
import android.provider.Settings;

import com.zalteria.sdk.android.ZalteriaSDK;

public class HapticFeedbackHelper {
    public static boolean shouldVibrateForPhoneDigit() {
        final ContentResolver resolver =
                ZalteriaSDK.getApplicationContext().getContentResolver();
        try {
            final int val = Settings.System.getInt(
                    resolver,
                    Settings.System.HAPTIC_FEEDBACK_ENABLED,
                    0);

            return val != 0;
        } catch (Exception ex) {
            return false;
        }
    }
}
