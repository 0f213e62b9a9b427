/*
 * Shows VCFDetailFragment full screen with the action bar hidden. forceFinish, required by the
 * fragment's ActionListener interface, closes the screen with a stay_in/bottom_out transition, and
 * the back key goes through the same method. A permissions result for request code 509 moves on to
 * the call screen.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.VCFDetailFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;

public class VCFDetailActivity extends BaseActivity implements VCFDetailFragment.ActionListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_fragment_container);

        if(!ZalteriaUIUtil.isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getSupportActionBar().hide();
        // Returning early keeps the fragment that the system restored instead of adding a second
        // one.
        if (savedInstanceState != null) { // do not recreate if the system created it for us after the activity has been destroyed
            return;
        }
        VCFDetailFragment fragment = new VCFDetailFragment();
        // All launching extras become the fragment's arguments.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; only home also closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here through forceFinish and returns false without calling super; home
        // and all other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_BACK:
                forceFinish();
                return false;
            default:

        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void forceFinish() {
        // overridePendingTransition is called right after finish so the stay_in/bottom_out pair
        // replaces the default exit animation.
        finish();
        overridePendingTransition(R.anim.stay_in, R.anim.bottom_out);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Acts on request code 509 whatever the grant results are.
        if (requestCode == 509) {
            Utility.moveCallScreen(this);
        }

    }


}
