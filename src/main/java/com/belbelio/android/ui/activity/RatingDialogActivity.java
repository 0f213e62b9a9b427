/*
 * Shows the rating dialog fragment over an otherwise empty container and passes it the launching
 * intent's extras. When the fragment reports that it is done through
 * RatingFragmentListener.onFinishDialog, the activity finishes, so it lives only as long as the
 * dialog. On phones the screen is locked to portrait.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.RatingDialogFragment;
import com.belbelio.android.util.ZalteriaUIUtil;

public class RatingDialogActivity extends BaseActivity implements RatingDialogFragment.RatingFragmentListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_fragment_container);
        if(!ZalteriaUIUtil.isTablet(this)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The dialog is shown only on first creation; after recreation the FragmentManager
        // restores it under the "rating_dialog" tag, and showing it again would open a second
        // copy.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            RatingDialogFragment ratingDialogFragment = new RatingDialogFragment();
            ratingDialogFragment.setArguments(getIntent().getExtras());
            ratingDialogFragment.show(fm, "rating_dialog");
        }
    }

    @Override
    public void onFinishDialog() {
        finish();
    }
}
