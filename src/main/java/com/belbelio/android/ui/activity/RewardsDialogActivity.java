/*
 * Shows the rewards dialog fragment without arguments and cancels the pending reward notification
 * on each creation. When the fragment calls onFinishDialog through RewardsDialogCancelListener,
 * the activity finishes.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaNotificationMgr;
import com.belbelio.android.ui.fragments.RewardsDialogFragment;

public class RewardsDialogActivity extends BaseActivity implements RewardsDialogFragment.RewardsDialogCancelListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);
        // Shown only on first creation, because the FragmentManager restores the dialog under the
        // "rewards" tag after recreation.
        if (savedInstanceState == null) {
            RewardsDialogFragment rewardFragment = new RewardsDialogFragment();
            rewardFragment.show(getSupportFragmentManager(), "rewards");
        }
        // Runs on every onCreate, including recreation, so the notification is cleared whether or
        // not the dialog was newly shown.
        ZalteriaNotificationMgr.getInstance().cancelRewardNotification();
    }

    @Override
    public void onFinishDialog() {
        finish();
    }
}
