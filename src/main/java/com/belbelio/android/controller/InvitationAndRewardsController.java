/*
 * Answers, from three stored preference values, whether the invite dialog may be shown; the two
 * private senders notify in-process receivers by action string.
 */
package com.belbelio.android.controller;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.jaltebex.VykeApplication;

/**
 * Reads invitation state from ZalteriaPreferenceUtil and announces changes through in-process local
 * broadcasts.
 */
public class InvitationAndRewardsController {

	protected static final String TAG = InvitationAndRewardsController.class.getSimpleName();

	public static boolean hasInvitationRewards() {
		return ZalteriaPreferenceUtil.getInstance().getBooleanValue("has_invitationreward", false);
	}

	public static boolean hasInviteDialogTexts() {
		String title = ZalteriaPreferenceUtil.getInstance().getStringValue("invitation_title", "");
		String detailInfo = ZalteriaPreferenceUtil.getInstance().getStringValue("invitation_description", "");
		// Both texts must be non-empty; a missing key reads as the empty default and so counts as
		// absent.
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(detailInfo)) {
			return false;
		}

		return true;
	}

	public static boolean canShowInviteDialog() {
		// Requires the reward flag to be true as well as both texts being present.
		return InvitationAndRewardsController.hasInvitationRewards() && InvitationAndRewardsController.hasInviteDialogTexts();
	}

	private void fireCampaignDetailUpdate() {
		Intent localIntent = new Intent("com.belbelio.campaign.update");
		LocalBroadcastManager.getInstance(VykeApplication.getApplication()).sendBroadcast(localIntent);
	}

	private void fireGotSignupRewardDetail(String jsonContent) {
		// The JSON is stored before the broadcast goes out, so a receiver that reads the
		// pending_rewards preference in response sees the new content.
		ZalteriaPreferenceUtil.getInstance().setStringValue("pending_rewards", jsonContent);
		Intent localIntent = new Intent("com.belbelio.invite.pending_rewards");
		LocalBroadcastManager.getInstance(VykeApplication.getApplication()).sendBroadcast(localIntent);
	}
}
