/*
 * Gives one shared instance whose string values come from a native library instead of Java code.
 * The library is loaded when the class initializes, so the native methods can run once the class
 * is loaded.
 */
package com.jaltebex.keys;

import org.jetbrains.annotations.NotNull;

public final class KeyManager {

    @NotNull
    public  static  final  KeyManager  INSTANCE = new KeyManager();
    @NotNull
    public  final native String getVendorName(int index);
    @NotNull
    public  final native String getVendorPassword(int index);
    @NotNull
    public  final native String getVendorUser(int index);
    @NotNull
    public  final native String getGoogleProjectNumber(int index);
    @NotNull
    public  final native String getBaseUrl(int index);
    @NotNull
    public  final native String getS3Bucket();
    @NotNull
    public  final native String getCustomAccessKey();
    @NotNull
    public final native String getCustomSecretKey();
    static {
        // INSTANCE is built before this block runs. That works because the constructor calls no
        // native method. If loading fails, class initialization fails.
        System.loadLibrary("native-lib");
    }

    /**
     * Private, so INSTANCE stays the only object.
     */
    private KeyManager() {}
}
