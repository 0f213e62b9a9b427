/*
 * Starts the SDK service through ServiceCommander when an XMPP connection begins, but only on
 * Android versions below O.
 */
package com.zalteria.sdk.android.internal.main;

import android.os.Build;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ServiceCommander;

public class XmppUtils {
    public static final int XMPP_SSL_VERIFICATION_FAILED = 247;

    public static void fireXMPPConnecting() {
        int version = android.os.Build.VERSION.SDK_INT;
        // On API 26 (O) and later this does nothing; earlier versions start the service with the
        // SDK's application context.
        if (version < android.os.Build.VERSION_CODES.O) {
            ServiceCommander.startService(ZalteriaSDK.getApplicationContext());
        }
    }
}
