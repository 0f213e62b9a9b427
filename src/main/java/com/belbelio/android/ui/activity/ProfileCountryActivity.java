/*
 * Hosts the country-picking fragment for a profile purchase and passes a city choice back to its
 * own caller. When a screen started with PurchaseProfileActivity.REQUEST_CODE_CITY returns
 * RESULT_OK, onActivityResult takes the city and state from that result, adds the country
 * currently selected in the fragment, sets all three as this activity's result and finishes. The
 * caller therefore gets city, state and country in one result under PurchaseProfileActivity's
 * keys. onActivityResult depends on the fragment reference that onCreate sets, either by creating
 * the fragment or by finding the restored one.
 */
package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.ProfileCountryFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;

public class ProfileCountryActivity extends BaseActivity {
    /**
     * Set in onCreate on both the first-creation and recreation paths, and read in
     * onActivityResult to get the selected country.
     */
    ProfileCountryFragment mProfileCountryFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, a cancelled result or missing data is ignored, and this screen
        // stays open.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode ==  PurchaseProfileActivity.REQUEST_CODE_CITY) {
            VNStateCity mSelectedCity = (VNStateCity) data.getSerializableExtra(PurchaseProfileActivity.INTENT_VALUE_CITY_KEY);
            VNStateCity mSelectedState = (VNStateCity) data.getSerializableExtra(PurchaseProfileActivity.INTENT_VALUE_STATE_KEY);
            Intent intent = new Intent();
            intent.putExtra(PurchaseProfileActivity.INTENT_VALUE_CITY_KEY, mSelectedCity);
            intent.putExtra(PurchaseProfileActivity.INTENT_VALUE_STATE_KEY, mSelectedState);
            // The country comes from the fragment, not from the returned intent, so the result
            // combines the child screen's city and state with this screen's own choice.
            intent.putExtra(PurchaseProfileActivity.INTENT_VALUE_COUNTRY_KEY, mProfileCountryFragment.getSelectedCountry());
            setResult(Activity.RESULT_OK,intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.style.AppBaseThemeOverlay,true);
        setContentView(R.layout.activity_simple_default_screen);
        // Phones are locked to portrait; tablets keep any orientation.
        if(!ZalteriaUIUtil.isTablet(this)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Bundle extras = getIntent().getExtras();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ZalteriaTextView title = (ZalteriaTextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(Utility.getStringResource(R.string.CREATE_PROFILE_Country_title));
        // The action bar title is blanked so that only the custom title view shows the screen
        // name.
        getSupportActionBar().setTitle("");
        updateBackArrowColor();
        // The fragment is added only on first creation. After recreation the FragmentManager
        // restores it, so adding it again would stack a second copy; the else branch only picks up
        // the restored instance.
        if (savedInstanceState == null) {
            mProfileCountryFragment = new ProfileCountryFragment();
            mProfileCountryFragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, mProfileCountryFragment)
                    .commit();
        } else {
            mProfileCountryFragment = (ProfileCountryFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }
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
        // Returns true for every item, including ones not handled above.
        return true;
    }
}
