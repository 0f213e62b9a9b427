/*
 * Hosts UpdateEmailFragment in a single container and closes when the verification screen reports
 * success. onCreate adds the fragment on first creation with the launching extras, sets the
 * "need_to_update_reward" preference to true and checks app-init permissions with request code 0.
 * onActivityResult finishes only on RESULT_OK for the fragment's verification request code.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.UpdateEmailFragment;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.util.ZalteriaUIUtil;

public class UpdateEmailActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.style.AppBaseThemeOverlay,true);
        setContentView(R.layout.single_fragment_container);

        if(!ZalteriaUIUtil.isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Added only on first creation; after a recreation the restored fragment is reused instead
        // of a second one being added.
        if (savedInstanceState == null) {
            Fragment fragment = new UpdateEmailFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
        // Runs on every onCreate, recreations included, so the flag is true whenever this screen
        // has been opened.
        ZalteriaPreferenceUtil.getInstance().setBooleanValue("need_to_update_reward",true);
        PermissionUtil.hasAppInitPermission(this, 0);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for the verification request closes the screen; a cancel, or a result for
        // any other request code, leaves it open.
        if( requestCode == UpdateEmailFragment.REQUEST_CODE_FOR_VERIFICATION_SCREEN ){
            if( resultCode == RESULT_OK ){
                finish();
            }
        }
    }


}
