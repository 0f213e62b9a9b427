/*
 * Stand-in for Google sign-in's screen (SignInHubActivity of com.google.android.gms:play-services-auth;
 * the build's compiled class takes the place of the served one), see GoogleSignIn. It signs in the
 * phone's Google account (the first of type com.google), as a user picking it would, and hands it back
 * as the result; with no Google account on the phone it is cancelled.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length > 0) {
            // read back by GoogleSignIn.getLastSignedInAccount
            getSharedPreferences("google-sign-in", MODE_PRIVATE).edit().putString("account", accounts[0].name).apply();
            setResult(RESULT_OK, new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(accounts[0])));
        }
        finish();
    }
}
