/*
 * Hosts ConfirmEmailVerificationFragment in a single container and passes it the launch extras.
 * Back navigation is blocked until the fragment reports it may exit, and then the pending email
 * OTP state is cleared.
 */
package com.belbelio.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.ConfirmEmailVerificationFragment;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

public class ConfirmEmailVerificationActivity extends BaseActivity {

    ConfirmEmailVerificationFragment verificationFragment = null;

    /**
     * The digit count and validation type put here become the fragment's arguments in onCreate.
     */
    public static Intent getIntent(Context context, int lengthCode, String from) {
        Intent intent = new Intent(context, ConfirmEmailVerificationActivity.class);
        intent.putExtra("digits", lengthCode);
        intent.putExtra("VALIDATION_TYPE", from);
        return intent;
    }

    @Override
    public void onBackPressed() {
        // When the fragment refuses exit, the back press is swallowed entirely; with no fragment
        // reference, back proceeds.
        if (verificationFragment == null || verificationFragment.getCanExit()) {
            InnerAPI.getAccountManager().clearWaitingForSettingEmailOTP();
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);

        setContentView(R.layout.single_fragment_container);
        // Phones are locked to portrait; tablets keep free rotation.
        if (!ZalteriaUIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Add the fragment on initial activity setup
        if (savedInstanceState != null) {
            // After recreation the fragment manager has already restored the fragment, so only the
            // reference is refreshed; adding another would stack a duplicate.
            verificationFragment = (ConfirmEmailVerificationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return;
        }
        verificationFragment = new ConfirmEmailVerificationFragment();
        verificationFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, verificationFragment)
                .commit();
    }
}
