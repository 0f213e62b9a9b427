/*
 * Hosts the contact-sharing fragment under a toolbar with an up arrow, the call banner and a
 * custom title. The fragment gets the launching intent's extras as its arguments. On phones the
 * screen is locked to portrait. The up arrow finishes the activity without setting a result.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.ShareContactFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;

public class ShareContactActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.style.AppBaseThemeOverlay,true);
        setContentView(R.layout.activity_simple_default_screen);
        if(!ZalteriaUIUtil.isTablet(this)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The fragment is added only on first creation, because the FragmentManager restores it
        // after recreation. The commit is asynchronous, so the toolbar setup that follows still
        // runs before the fragment is attached.
        if (savedInstanceState == null) {
            ShareContactFragment fragment = new ShareContactFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment)
                    .commit();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setUpCallTopView();
        ZalteriaTextView title = (ZalteriaTextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(Utility.getStringResource(R.string.VCARDSELECTION_title));
        // The action bar title is cleared so that only the custom title view shows the screen
        // name.
        getSupportActionBar().setTitle("");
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
        // Returns true for any item, including ones not handled above.
        return true;
    }
}
