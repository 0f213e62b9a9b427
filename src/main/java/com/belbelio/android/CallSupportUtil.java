/*
 * Holds a single static method, prepare, whose body does nothing.
 */
package com.belbelio.android;

public final class CallSupportUtil {

    public static void prepare() {}
}
