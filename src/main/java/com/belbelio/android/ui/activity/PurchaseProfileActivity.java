/*
 * Hosts the profile purchase form fragment and feeds it the results of the picker screens launched
 * with the request codes declared here. onActivityResult checks the request code: a country or
 * city result sets the country, city and state on the fragment, a duration result sets the
 * duration, and a name result sets the name. The intent keys are shared with the picker screens;
 * ProfileCountryActivity, for example, returns city, state and country under them. The fragment
 * reference set in onCreate is the state that every result handler writes to. A launch extra
 * marking the flow as free shows a skip button and hides the home icon.
 */
package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.PurchaseProfileFragment;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;

public class PurchaseProfileActivity extends BaseActivity {

    /**
     * Keys for the intent extras exchanged with the picker screens. The result handlers below read
     * city, state, country and duration with them.
     */
    public static final String INTENT_VALUE_CITY_KEY = "city_key";
    public static final String INTENT_VALUE_COUNTRY_KEY = "country_key";
    public static final String INTENT_VALUE_CATEGORY_KEY = "category";
    public static final String INTENT_VALUE_STATE_KEY = "city_state";
    public static final String INTENT_VALUE_DURATION_KEY = "duration_key";
    public static final String INTENT_VALUE_DURATION_LIST_KEY = "duration_list_key";
    public static final String INTENT_VALUE_COUNTRY = "country";
    public static final String INTENT_VALUE_CATEGORY_LIST = "category_list";
    /**
     * Four distinct request codes, 1001 to 1004. onActivityResult uses them to tell which picker
     * returned; ProfileCountryActivity also checks REQUEST_CODE_CITY.
     */
    public static final int REQUEST_CODE_COUNTRY = 1001;
    public static final int REQUEST_CODE_CITY = 1002;
    public static final int REQUEST_CODE_DURATION = 1003;
    public static final int REQUEST_CODE_NAME = 1004;

    /**
     * Created on first launch or found in the container after recreation. Every result branch
     * writes into it.
     */
    PurchaseProfileFragment mPurchaseProfileFragment;
    @Override
    protected void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult is delivered on the main thread, where Activity.runOnUiThread runs the
        // Runnable at once rather than queueing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        // Cancelled results or results without data change nothing in the form.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The country and city branches do the same work: both results carry country, city and
            // state under the shared keys.
            if (requestCode == REQUEST_CODE_COUNTRY) {
                VNStateCity mSelectedCity = (VNStateCity) data.getSerializableExtra(INTENT_VALUE_CITY_KEY);
                VNStateCity mSelectedState = (VNStateCity) data.getSerializableExtra(INTENT_VALUE_STATE_KEY);
                VNCountry mSelectedCountry = (VNCountry) data.getSerializableExtra(INTENT_VALUE_COUNTRY_KEY);
                mPurchaseProfileFragment.setCountry(mSelectedCountry);
                mPurchaseProfileFragment.selectedCity(mSelectedCity);
                mPurchaseProfileFragment.selectedState(mSelectedState);
            }else if (requestCode == REQUEST_CODE_CITY) {
                VNStateCity mSelectedCity = (VNStateCity) data.getSerializableExtra(INTENT_VALUE_CITY_KEY);
                VNStateCity mSelectedState = (VNStateCity) data.getSerializableExtra(INTENT_VALUE_STATE_KEY);
                VNCountry mSelectedCountry = (VNCountry) data.getSerializableExtra(INTENT_VALUE_COUNTRY_KEY);
                 mPurchaseProfileFragment.setCountry(mSelectedCountry);
                mPurchaseProfileFragment.selectedCity(mSelectedCity);
                mPurchaseProfileFragment.selectedState(mSelectedState);
            }  else if (requestCode == REQUEST_CODE_DURATION) {
                VNDuration duration = (VNDuration) data.getSerializableExtra(INTENT_VALUE_DURATION_KEY);
                mPurchaseProfileFragment.setDuration(duration);
            } else if (requestCode == REQUEST_CODE_NAME) {
                // The name is read under the literal key "name", not one of the constants above.
                String name = data.getStringExtra("name");
                mPurchaseProfileFragment.setName(name);
            }
        }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.style.AppBaseThemeOverlay,true);
        setContentView(R.layout.activity_purchase_profile);
        if(!ZalteriaUIUtil.isTablet(this)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Bundle extras = getIntent().getExtras();
        ZalteriaTextView title = (ZalteriaTextView) findViewById(R.id.title);
        ZalteriaButton btn = (ZalteriaButton) findViewById(R.id.skip_btn);
        // The skip button is hidden by default and shown further down only when the free flag is
        // set.
        btn.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        title.setText(Utility.getStringResource(R.string.COMMON_add_profile));
        updateBackArrowColor();
        // The fragment is added only on first creation; after recreation the restored one is
        // looked up instead, so the field is never left pointing at a detached copy.
        if (savedInstanceState == null) {
            mPurchaseProfileFragment = new PurchaseProfileFragment();
            mPurchaseProfileFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, mPurchaseProfileFragment)
                    .commit();
        }else {
            mPurchaseProfileFragment = (PurchaseProfileFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }

        ImageView homeBtn = (ImageView) findViewById(R.id.home_icon);
        // The home icon drawable is tinted with the menu icon color before use; tapping it
        // finishes this screen.
        homeBtn.setImageDrawable((ThemeUtil.convertThemeDrawable(R.drawable.ic_home_icon, Utility.getColorResource(R.color.menu_icon_color))));
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if(extras != null) {
            // A missing "isForFree" extra counts as false, so the normal layout is kept.
            boolean isForFreeNumber = extras.getBoolean("isForFree", false);
            if(isForFreeNumber){
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                // INVISIBLE rather than GONE keeps the home icon's space in the layout while the
                // skip button is shown.
                homeBtn.setVisibility(View.INVISIBLE);
            }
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
        // Returns true for every item, handled or not.
        return true;
    }

}
