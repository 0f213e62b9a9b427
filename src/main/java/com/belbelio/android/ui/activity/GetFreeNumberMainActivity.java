/*
 * Decides at start-up whether to offer a free number or go straight to the main screen, and starts
 * the onboarding screen in both cases. With more than one profile from the SDK's profile manager,
 * or with the VN_Support_Free flag false, it opens the home screen and onboarding, then finishes
 * without showing its own layout. Otherwise both buttons open the home screen and finish. The
 * get-free-number button also starts the purchase screen with a bundle from
 * PurchaseProfileFragment.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.belbelio.android.R;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.fragments.PurchaseProfileFragment;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.List;

public class GetFreeNumberMainActivity extends AppCompatActivity {
    /**
     * Static bridge the anonymous click listeners use to reach the private openMainScreen.
     */
    static void openMainScreenFrom(GetFreeNumberMainActivity activity) {
        activity.openMainScreen();
    }

    private void openMainScreen() {
        // The home activity class comes from the session's screen resolver, not from a fixed
        // class.
        startActivity(new Intent(this,
                Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_HOME_SCREEN)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List profileList = ZalteriaSDK.getProfileManager().getAllProfile();
        // A null list, or one with zero or one profile, keeps this screen only while the flag is
        // true. Home is started before onboarding so onboarding lands above it, and the return
        // stops the rest of onCreate once finish is called.
        if ((null != profileList && profileList.size() > 1) || !getResources().getBoolean(R.bool.VN_Support_Free)) {
            openMainScreen();
            startActivity(new Intent(this, OnBoardingScreenActivity.class));
            finish();
            return;
        }
        // Onboarding is started over this screen before its layout is set.
        startActivity(new Intent(this, OnBoardingScreenActivity.class));
        setContentView(R.layout.activity_get_free_number_main);
        if (!ZalteriaUIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        View laterButton = (ZalteriaButton) findViewById(R.id.later);
        View getFreeNumberButton = (ZalteriaButton) findViewById(R.id.get_free_number);

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainScreenFrom(GetFreeNumberMainActivity.this);
                finish();
            }
        });

        Utility.setBackground(getFreeNumberButton, new ZalteriaColorButton(this,
                Utility.getColorResource(R.color.green_button_color)).getFlatDrawable());
        getFreeNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home is started before the purchase screen, so after finish the purchase screen
                // is on top with home beneath it.
                openMainScreenFrom(GetFreeNumberMainActivity.this);
                Intent intent = new Intent(GetFreeNumberMainActivity.this, PurchaseProfileActivity.class);
                intent.putExtras(PurchaseProfileFragment.getGoogleOnlyPurchaseBundle());
                startActivity(intent);
                finish();
            }
        });
    }
}
