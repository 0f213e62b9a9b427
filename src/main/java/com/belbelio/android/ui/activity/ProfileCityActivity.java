/*
 * Hosts the state or city picker fragment, titled by the "category" extra, and passes a picked
 * city back to its own caller. When a child started with PurchaseProfileActivity.REQUEST_CODE_CITY
 * returns OK with data, it copies the city, state and country extras into a new result under the
 * same keys and finishes. The home arrow also finishes.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.ProfileCityFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;

public class ProfileCityActivity extends BaseActivity {

    private ProfileCityFragment profileCityFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);

        setContentView(R.layout.activity_simple_default_screen);

        Bundle extras = getIntent().getExtras();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ZalteriaTextView title = (ZalteriaTextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        getSupportActionBar().setTitle("");
        updateBackArrowColor();
        // On a fresh start the fragment is created with the launch extras; after recreation the
        // field is re-pointed at the restored fragment in content_frame instead of adding a
        // duplicate.
        if (savedInstanceState == null) {
            profileCityFragment = new ProfileCityFragment();
            profileCityFragment.setArguments(extras);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, profileCityFragment)
                    .commit();

        } else {
            profileCityFragment = (ProfileCityFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
        }

        // The extra is an index into the enum's declaration order; a missing key gives 0, which is
        // the first constant.
        VNStateCity.Category category = VNStateCity.Category.values()[extras.getInt("category", 0)];

        // Any category other than State or City leaves the title view's text unchanged.
        if (category == VNStateCity.Category.State) {
            title.setText(Utility.getStringResource(R.string.CREATE_PROFILE_State_title));
        }

        if (category == VNStateCity.Category.City) {
            title.setText(Utility.getStringResource(R.string.CREATE_PROFILE_City_title));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, cancelled results or missing data leave this screen open.
        if (resultCode == RESULT_OK && data != null && requestCode == PurchaseProfileActivity.REQUEST_CODE_CITY) {
            VNStateCity stateCity = (VNStateCity) data.getSerializableExtra("city_key");
            VNStateCity selectedState = (VNStateCity) data.getSerializableExtra("city_state");
            VNCountry country = (VNCountry) data.getSerializableExtra("country_key");

            Intent intent = new Intent();
            intent.putExtra("city_key", stateCity);
            intent.putExtra("city_state", selectedState);
            intent.putExtra("country_key", country);

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, including ones other than home.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return true;
        }
    }
}
