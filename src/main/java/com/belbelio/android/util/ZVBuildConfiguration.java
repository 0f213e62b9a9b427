/*
 * Compile-time build flags; ZVLog copies PUBLIC_RELEASE_MODE into its own constant.
 */
package com.belbelio.android.util;

public class ZVBuildConfiguration {
    public static final boolean PRODUCTION_MODE = true;

    public static final boolean PUBLIC_RELEASE_MODE = false;

    public static final boolean APP_AGREEMENT_CONFIRMATION_ENABLED = false;
}
