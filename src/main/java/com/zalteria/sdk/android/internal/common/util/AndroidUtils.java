package com.zalteria.sdk.android.internal.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zalteria.sdk.android.ZalteriaSDK;

/**
 * Facts about the host application, read from the package manager through the SDK's application
 * context, which must be set before these are called.
 */
public class AndroidUtils {

    /**
     * @return the application label as shown to the user, for example "MyApp"
     */
    public static String getAppName() {
        Context context = ZalteriaSDK.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        return pm.getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * @return the versionName of the installed package, or "" when it cannot be read
     */
    public static String getAppVersionName() {
        Context context = ZalteriaSDK.getApplicationContext();
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
