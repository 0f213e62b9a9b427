/*
 * Hosts ConfirmVerificationFragment for confirming a phone number, passing it the number,
 * username, country codes, digit count and validation type as arguments. Back navigation waits
 * until the fragment allows exit, then clears whichever email or SMS OTP waits are pending.
 */
package com.belbelio.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.ConfirmVerificationFragment;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

public class ConfirmVerificationActivity extends BaseActivity {

    ConfirmVerificationFragment verificationFragment = null;

    /**
     * Every parameter goes into the intent under the key shown, and onCreate hands the whole
     * extras bundle to a newly created fragment as arguments.
     */
    public static Intent getIntent(Context context, String fullNumber, String vocaUser, String isoCode, String isdCode, int lengthCode, String from) {
        Intent intent = new Intent(context, ConfirmVerificationActivity.class);
        intent.putExtra("full_number", fullNumber);
        intent.putExtra("username", vocaUser);
        intent.putExtra("isoCode", isoCode);
        intent.putExtra("isdCode", isdCode);
        intent.putExtra("digits", lengthCode);
        intent.putExtra("VALIDATION_TYPE", from);
        return intent;
    }

    @Override
    public void onBackPressed() {
        // If getCanExit returns false, nothing happens on back; a null reference lets back
        // through.
        if (verificationFragment == null || verificationFragment.getCanExit()) {

            // Each wait flag is checked and cleared on its own, so both can be cleared in one back
            // press.
            if (InnerAPI.getAccountManager().waitingForEmailOTP()) {
                InnerAPI.getAccountManager().clearWaitingForEmailOTP();
            }

            if (InnerAPI.getAccountManager().waitingForSMSOTP()) {
                InnerAPI.getAccountManager().clearWaitingForSMSOTP();
            }

            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);

        setContentView(R.layout.single_fragment_container);

        // Portrait is forced only on non-tablet devices.
        if (!ZalteriaUIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Add the fragment on initial activity setup
        if (savedInstanceState != null) {
            // On recreation the restored fragment is looked up by container id rather than created
            // again, which would duplicate it.
            verificationFragment = (ConfirmVerificationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return;
        }
        verificationFragment = new ConfirmVerificationFragment();
        verificationFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, verificationFragment)
                .commit();
    }
}
