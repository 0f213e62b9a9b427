/*
 * Sends the user either to registration or straight on to the app. If the SDK says the user still
 * needs registration, it shows the registration fragment and sets the "need_to_update_reward"
 * preference. Otherwise it goes to moveToMainView at once. moveToMainView starts the home screen
 * if terms were accepted, or TermsActivity if not, and always finishes this activity. A RESULT_OK
 * from the verification screen also leads to moveToMainView, and result code 1000 finishes the
 * activity. The app-init permission check runs on both paths.
 */
package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belbelio.android.R;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.fragments.RegistrationFragment;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.zalteria.sdk.android.ZalteriaSDK;

public class RegistrationActivity extends BaseActivity {
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Shows the resolution dialog if Google Play services are missing, or finishes when it cannot be resolved.
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    public void moveToMainView() {
        // "accepted_terms" defaults to false when it was never stored, so a user with no stored
        // value is sent to TermsActivity.
        boolean accepted_terms = ZalteriaPreferenceUtil.getInstance().getBooleanValue("accepted_terms",Boolean.FALSE);

        // The Crashlytics user id is set only when the account is already registered, so there is
        // a user id to report.
        if (!ZalteriaSDK.getAccountManager().userNeedsRegistration()) {
            FirebaseCrashlytics.getInstance().setUserId(ZalteriaSDK.getAccountManager().getUserId());
        }

        if(accepted_terms){
            // The home screen class comes from the session's screen resolver, not from a fixed
            // class.
            startActivity(new Intent(this, Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_HOME_SCREEN)));
        }else {
            startActivity(new Intent(this, TermsActivity.class));
        }
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // return to registration.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the verification screen's result is handled. Any result code other than RESULT_OK
        // or 1000, including a cancel, leaves the registration screen showing.
        if (requestCode == RegistrationFragment.REQUEST_CODE_FOR_VERIFICATION_SCREEN) {
            if (resultCode == Activity.RESULT_OK) {
                moveToMainView();
            } else if (resultCode == 1000) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // The action bar is hidden on both paths, including the one that hands off at once to
        // moveToMainView.
        actionBar.hide();
        if (ZalteriaSDK.getAccountManager().userNeedsRegistration()) {
            setContentView(R.layout.single_fragment_container);
            if(!ZalteriaUIUtil.isTablet(this)){
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // The fragment is added only on first creation, because the FragmentManager restores
            // it after recreation.
            if (savedInstanceState == null) {
                RegistrationFragment registrationFragment = new RegistrationFragment();
                registrationFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, registrationFragment).commit();
            }
            // Set on every creation of the registration path, including after recreation.
            ZalteriaPreferenceUtil.getInstance().setBooleanValue("need_to_update_reward",true);
        } else {
            moveToMainView();
        }
        // Runs after either branch, including when moveToMainView has already called finish.
        PermissionUtil.hasAppInitPermission(this,0);
    }



}
