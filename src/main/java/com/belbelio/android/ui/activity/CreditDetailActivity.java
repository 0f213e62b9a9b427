/*
 * Shows a CreditDetailFragment built from the launching intent's extras. The title comes from the
 * MINUTES_title format, filled with the INTENT_DATA_TITLE extra or, when that is missing or empty,
 * with the session's formatted balance. Phones are locked to portrait while tablets may rotate.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belbelio.android.R;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.fragments.CreditDetailFragment;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;

public class CreditDetailActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.activity_simple_default_screen);
        if (!ZalteriaUIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() is non-null only because setSupportActionBar ran just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setUpCallTopView();
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the previous one.
        if (savedInstanceState == null) {
            Fragment conversationInfoFragment = new CreditDetailFragment();
            conversationInfoFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,conversationInfoFragment).commit();
        }
        Bundle getIntentDataBundle = getIntent().getExtras();
        ZalteriaTextView titleTV = (ZalteriaTextView) findViewById(R.id.title);
        titleTV.setVisibility(View.VISIBLE);
        // Without extras the title view is made visible but its text is not set here.
        if (getIntentDataBundle != null) {
            String intentDataTitle = getIntentDataBundle.getString("INTENT_DATA_TITLE");
            if (!TextUtils.isEmpty(intentDataTitle)) {
                titleTV.setText(StringUtil.formatString(R.string.MINUTES_title, intentDataTitle));
            } else {
                // Fall back to the balance stored in the session
                BalanceInfo balance = Session.getInstance().balanceInfo;
                // With no balance stored in the session, the title text is left unset.
                if (balance != null) {
                    String user_balance = balance.getFormattedBalance();
                    titleTV.setText(StringUtil.formatString(R.string.MINUTES_title, user_balance));
                }
            }
        }
        getSupportActionBar().setTitle("");
        updateBackArrowColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return true;
    }

}
