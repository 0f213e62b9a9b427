/*
 * Reports the outcome of Google sign-in: the non-null signed-in account on success, nothing on
 * failure.
 */
package com.belbelio.android.util;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.jetbrains.annotations.NotNull;

public interface GoogleSignInStatusListener {
    void success(@NotNull GoogleSignInAccount account);
    void failure();
}
