/*
 * Stand-in for Google sign-in (GoogleSignIn of com.google.android.gms:play-services-auth; the build's
 * compiled class takes the place of the served one): there are no Play services here to sign in
 * with. Written for this project from its calls. The sign-in screen (the SignInHubActivity stand-in)
 * signs in the phone's Google account and hands it back; it stays signed in until signOut.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /** The signed-in account, or null when none is. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = prefs(context).getString("account", null);
        return name == null ? null : GoogleSignInAccount.fromAccount(new Account(name, "com.google"));
    }

    /** The account in the sign-in screen's result; fails when the result holds none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : data.getParcelableExtra("googleSignInAccount");
        return account != null ? Tasks.forResult(account)
                : Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED)));
    }

    /** Where the sign-in screen keeps the signed-in account's name (key "account"). */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google-sign-in", Context.MODE_PRIVATE);
    }
}
