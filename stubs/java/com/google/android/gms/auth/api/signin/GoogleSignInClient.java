/*
 * Stand-in for GoogleSignInClient (com.google.android.gms:play-services-auth; the build's compiled
 * class takes the place of the served one), see GoogleSignIn. Written for this project from its calls.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    /** Opens the sign-in screen, which answers with the signed-in account. */
    public Intent getSignInIntent() {
        return new Intent(activity, SignInHubActivity.class);
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs(activity).edit().remove("account").apply();
        return Tasks.forResult(null);
    }
}
