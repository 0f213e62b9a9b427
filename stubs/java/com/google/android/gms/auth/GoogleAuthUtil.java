/*
 * Stand-in for GoogleAuthUtil (com.google.android.gms:play-services-auth-base; the build's compiled
 * class takes the place of the served one), which the served GoogleAccountCredential of
 * google-api-client-android calls for the OAuth token it puts on each Drive request. There are no Play
 * services here to issue tokens: a token is issued for a Google account on the phone and names it,
 * which is how the Drive stand-in of stubs/server (GoogleDrive) tells its accounts apart.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return "account:" + accountName;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    /** Called when the server refuses a token; these tokens are not cached, so there is nothing to drop. */
    public static void clearToken(Context context, String token) {
    }
}
