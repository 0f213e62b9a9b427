/*
 * Reports whether Google sign-out succeeded, passing no data either way.
 */
package com.belbelio.android.util;

public interface GoogleSignOutStatusListener {
    void success();
    void failure();
}
