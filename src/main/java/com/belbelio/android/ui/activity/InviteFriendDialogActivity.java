/*
 * Shows InviteFriendsDialogFragment as a dialog, using the launching intent's extras as its
 * arguments, and finishes the activity once the dialog reports through onFinishDialog.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.InviteFriendsDialogFragment;

public class InviteFriendDialogActivity extends BaseActivity implements InviteFriendsDialogFragment.ZalteriaInviteFriendDialogCancelListener {
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.single_fragment_container);
        // Shown only on first creation; after recreation the FragmentManager restores the dialog
        // itself.
        if (savedInstance == null) {
            InviteFriendsDialogFragment inviteFriendFragment = new InviteFriendsDialogFragment();
            inviteFriendFragment.setArguments(getIntent().getExtras());
            inviteFriendFragment.show(getSupportFragmentManager(), "invite_friends");
        }
    }

    @Override
    public void onFinishDialog() {
        finish();
    }
}
