/*
 * Shared base for web API clients, holding string constants such as mode names and version
 * strings, plus the application identity that init reads from the Android package manager. The
 * identity fields are static, so one init call sets them for every client that extends this class,
 * and before that call they read as empty strings.
 */
package com.zalteria.sdk.android.internal.common.webapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalteria.sdk.android.ZalteriaSDK;

public abstract class AbstractWebApiClient {
    public static final String CUSTOMER_ID = "customerId";
    protected static final String ADDRESS_BOOK = "addressBook";
    protected static final String USER_CONTAINER = "userContainer";

    protected static final String MODE_SANDBOX = "SANDBOX";
    protected static final String MODE_PRODUCTION = "PRODUCTION";

    protected final static String DEFAULT_APP_NAME = "Softphone";
    protected final static String DEFAULT_APP_VERSION = "1.6.2";

    public enum PrecedureType {
        PreLogin, ChangePhoneNumber,
    }

    protected static String mAppName = "";
    protected static String mAppPackageName = "";
    protected static String mAppVersion = "";

    protected static String DEVICE_OS = "Android";

    protected static final String V1 = "v1";
    protected static final String V1Dot5 = "v1.5";
    protected static final String V2 = "v2";
    protected static final String V3 = "v3";
    protected static final String V4 = "v4";

    /**
     * Needs ZalteriaSDK's application context to be set first. It fills the static app name and
     * version, which stay empty strings until this runs.
     */
    public static void init() {
        Context context = ZalteriaSDK.getApplicationContext();
        // Set before the try, so the real package name is kept even when the lookup below fails.
        mAppPackageName = context.getPackageName();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(mAppPackageName, 0);
            ApplicationInfo info = context.getApplicationInfo();
            mAppName = pm.getApplicationLabel(info).toString();
            // For versionName 2.4 and versionCode 37 this gives 2.4(37).
            mAppVersion = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // Only the name and the version fall back, and the two defaults are always used
            // together.
            mAppName = DEFAULT_APP_NAME;
            mAppVersion = DEFAULT_APP_VERSION;
        }

    }
}
