/*
 * Shows a contact's details in ContactDetailFragment under a toolbar with an up arrow and a
 * network-mode icon. Tapping the icon opens NetworkSwitchActivity, and each resume redraws the
 * icon from the stored network_mode preference and reapplies the back arrow color. Callbacks from
 * the add-to-list and assign-to-profile dialogs ask the fragment to refresh its group or profile
 * name. A permission result with request code 509 moves to the call screen.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.AddToListDialogFragment;
import com.belbelio.android.ui.fragments.AssignToProfileDialogFragment;
import com.belbelio.android.ui.fragments.ContactDetailFragment;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaPreferenceUtil;

public class ContactDetailActivity extends BaseActivity
        implements AddToListDialogFragment.OnListUpdateListener, AssignToProfileDialogFragment.OnAssignToProfileListener {

    private Toolbar mToolBar;

    private ImageView mGsmImageView;

    /**
     * Null only if no fragment is found in the container after recreation; the dialog callbacks
     * check for that.
     */
    private ContactDetailFragment mContactDetailFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);

        setContentView(R.layout.activity_contact_detail);

        //Add toolbar
        mToolBar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar setup is skipped when the layout has no toolbar view, so getSupportActionBar
        // is only used after setSupportActionBar.
        if (mToolBar != null) {
            setSupportActionBar(mToolBar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // An empty title leaves the header free for the fragment's contact content.
            getSupportActionBar().setTitle("");
        }

        mGsmImageView = (ImageView) findViewById(R.id.gsm_image_view);
        mGsmImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactDetailActivity.this, NetworkSwitchActivity.class);
                startActivity(intent);
            }
        });

        // The click listener stays attached, but the icon is removed from layout when the network
        // switch feature resource is false.
        if (!getResources().getBoolean(R.bool.SUPPORT_network_switch)) {
            mGsmImageView.setVisibility(View.GONE);
        }

        //Add the fragment
        if (savedInstanceState != null) {
            // The restored fragment is looked up so the dialog callbacks can reach it; creating a
            // new one here would add a duplicate.
            mContactDetailFragment = (ContactDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            mContactDetailFragment = new ContactDetailFragment();
            mContactDetailFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, mContactDetailFragment)
                    .commit();
        }

        // Applied again in onResume with the same color so the arrow keeps its tint after
        // returning to this screen.
        updateBackArrowColor(R.color.contact_detail_nagivation_icon_color);
    }

    @Override
    public void onListUpdated() {
        if (mContactDetailFragment != null) {
            mContactDetailFragment.setGroupName();
        }
    }

    @Override
    public void onProfileListUpdated() {
        if (mContactDetailFragment != null) {
            mContactDetailFragment.setProfileName();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 509 is handled; the grant results are not examined, so the call screen opens
        // whatever the user chose.
        if (requestCode == 509) {
            Utility.moveCallScreen(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing preference reads as 0, which selects the globe icon; for example, a stored 2
        // selects ic_callback_white.
        int networkMode = ZalteriaPreferenceUtil.getInstance()
                .getIntValue("network_mode", 0);

        // network mode 1 shows the GSM icon, 2 the callback icon, anything else the globe
        int resId = R.drawable.globe;
        if (networkMode == 1) {
            resId = R.drawable.g_s_m;
        } else if (networkMode == 2) {
            resId = R.drawable.ic_callback_white;
        }

        // The chosen drawable is passed to ThemeUtil together with the navigation icon color, so
        // it matches the back arrow.
        mGsmImageView.setImageDrawable(ThemeUtil.convertThemeDrawable(
                resId,
                Utility.getColorResource(R.color.contact_detail_nagivation_icon_color)));

        updateBackArrowColor(R.color.contact_detail_nagivation_icon_color);
    }
}
