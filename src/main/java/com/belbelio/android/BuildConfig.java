package com.belbelio.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jaltebex.vtl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vykeapp";
  public static final int VERSION_CODE = 540;
  public static final String VERSION_NAME = "1.20.3";
  public static final boolean ZK_APP_LOG_ENABLED = true;
  public static final boolean TABLET_SUPPORT_ENABLED = true;
  public static final String GCM_APP_ID = "YOUR_GCM_SENDER_ID";
  public static final String APP_ID = "YOUR_APP_ID";
  public static final int APP_CHECK_CODE = 0;
  public static final boolean SUPPORT_GSM_CALL = false;
  public static final String LOG_FILE_NAME = "AppLog";
  public static final boolean ZK_APP_PUBLIC_RELEASE = false;
  public static final boolean ZK_APP_PROD_ENV = true;
  public static final String DB_PASSWORD = "YOUR_DB_PASSWORD";
}
