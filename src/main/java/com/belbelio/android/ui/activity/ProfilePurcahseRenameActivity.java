/*
 * Hosts the rename fragment for a purchased profile under a toolbar with a custom title and the
 * call banner at the top. The fragment gets the launching intent's extras as its arguments and is
 * added only on first creation. The up arrow finishes the activity. On destruction the activity
 * removes itself from ZalteriaCallManager's call-state listeners. Unlike the other profile
 * screens, it does not lock the orientation.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.ui.fragments.ProfilePurcahseRenameFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;

public class ProfilePurcahseRenameActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.style.AppBaseThemeOverlay,true);
        setContentView(R.layout.activity_simple_default_screen);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Sets up the call banner before the lookups below assign the banner's time and
        // contact-name views.
        setUpCallTopView();
        ZalteriaTextView title = (ZalteriaTextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(Utility.getStringResource(R.string.SETTINGS_Rename));
        // calTime and callContactName are not declared in this class, so they are inherited from
        // BaseActivity; here they are bound to this layout's views.
        calTime = (ZalteriaTextView) findViewById(R.id.cal_time);
        callContactName = (ZalteriaTextView) findViewById(R.id.cal_contact_name);
        getSupportActionBar().setTitle("");

        // The fragment is added only on first creation, because after recreation the
        // FragmentManager restores the existing one.
        if (savedInstanceState == null) {
            ProfilePurcahseRenameFragment mProfilePurcahseRenameFragment = new ProfilePurcahseRenameFragment();
            mProfilePurcahseRenameFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, mProfilePurcahseRenameFragment)
                    .commit();
        }
        updateBackArrowColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        // Returns true for any item, not just home.
        return true;
    }

    /**
     * Removes this activity from ZalteriaCallManager's call-state listeners so that the manager keeps
     * no reference to it after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZalteriaCallManager.getInstance().unRegisterCallStateListener(this);
    }
}
