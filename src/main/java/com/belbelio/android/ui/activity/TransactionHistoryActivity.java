/*
 * Single-fragment host screen: onCreate inflates the shared container layout, locks the
 * orientation on phones, then adds the fragment only on a fresh start.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.TransactionFragment;
import com.belbelio.android.util.ZalteriaUIUtil;

/**
 * Hosts TransactionFragment, the credit transaction history, with the launch extras as its arguments. Portrait only on phones.
 */
public class TransactionHistoryActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.single_fragment_container);

        if (!ZalteriaUIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // After recreation the fragment manager restores the earlier fragment into the container,
        // so adding another here would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new TransactionFragment();
            // The arguments are null when the activity was launched without extras.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
