/*
 * Non-instantiable static helper that returns the SDK and SIP log file paths as reported by
 * DebugInfoHelper.
 */
package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.internal.common.DebugInfoHelper;

public class ZKDebugHelper {
    private ZKDebugHelper() {

    }

    public static String getLogFilePathOfSDK(){
        return DebugInfoHelper.getSdkLogFile();
    }

    public static String getLogFilePathOfSIP(){
        return DebugInfoHelper.getSipLogFile();
    }
}
