/*
 * Shows the duration-picking fragment under a toolbar with an up arrow and a custom title. The
 * fragment gets the launching intent's extras as its arguments. On phones the screen is locked to
 * portrait, and the up arrow finishes the activity. No result is set here.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.ProfileDurationFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;

public class ProfileDurationActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.style.AppBaseThemeOverlay,true);
        setContentView(R.layout.activity_simple_default_screen);
        if(!ZalteriaUIUtil.isTablet(this)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Bundle extras = getIntent().getExtras();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is added only on first creation, because the FragmentManager restores it
        // after recreation and a second add would duplicate it. This activity keeps no reference
        // to it.
        if (savedInstanceState == null) {
            ProfileDurationFragment profileDurationFragment = new ProfileDurationFragment();
            profileDurationFragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, profileDurationFragment)
                    .commit();
        }
        ZalteriaTextView title = (ZalteriaTextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(Utility.getStringResource(R.string.CREATE_PROFILE_Duration_title));
        // The action bar title is cleared so that only the custom title view is shown.
        getSupportActionBar().setTitle("");
        updateBackArrowColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation just finishes; the method returns true for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return true;
    }
}
