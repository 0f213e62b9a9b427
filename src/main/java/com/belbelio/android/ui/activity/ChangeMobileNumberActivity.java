package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.ChangeMobileNumberFragment;
import com.belbelio.android.util.ZalteriaUIUtil;

/**
 * Hosts ChangeMobileNumberFragment, the change of the account's mobile number (profile settings), with the launch extras as its arguments. Portrait only on phones.
 */
public class ChangeMobileNumberActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);

        if (!ZalteriaUIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (savedInstanceState == null) {
            Fragment fragment = new ChangeMobileNumberFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
