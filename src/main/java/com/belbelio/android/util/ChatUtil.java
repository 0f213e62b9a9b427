/*
 * Helpers that turn a participant list into a chat and show it. createChat asks the SDK for a chat
 * id and reduces any failure to -1. addParticipantsInChat either adds people to an existing group
 * or builds a new chat from them plus the current one-to-one partner. openConversationPage shows a
 * chat in the detail pane of a dual-pane main menu, or otherwise in a separate conversation
 * activity.
 */
package com.belbelio.android.util;

import android.app.Activity;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

public class ChatUtil {

	private static final String TAG = ChatUtil.class.getName();

	public static void addParticipantsInChat(ArrayList<ZKParticipant> participants, ZKChat currentChat, Activity activity, boolean isForSMS) {
		if (ZalteriaSDK.getIMManager().hasIMConnection()) {
			long chatId;
			if (currentChat.isGroupChat()) {
				currentChat.addParticipants(participants);
			}
			else {
				// This changes the caller's list: the current chat's first participant is
				// appended, so the new chat includes the person already being talked to.
				participants.add(currentChat.getParticipants().get(0));
				chatId = ChatUtil.createChat(participants, activity, isForSMS);
				// createChat reports any failure as -1; in that case the activity is left open and
				// nothing is shown.
				if (chatId < 0) {
					return;
				}
				openConversationPage(activity, chatId, isForSMS);
			}
			// In dual pane only a group chat is reopened, since a new chat was already opened
			// above; outside dual pane the activity closes.
			if (activity instanceof MainMenuItemsActivity && ((MainMenuItemsActivity) activity).isDualPane()) {
				if (currentChat.isGroupChat()) {
					openConversationPage(activity, currentChat.getId(), false);
				}
			}
			else {
				activity.finish();
			}
		}
		else {
			Utility.showInAppNotification(activity, R.string.ALERT_couldnt_add_participants, Style.ALERT);
		}
	}

	public static void openConversationPage(Activity activity, long chatId) {
		openConversationPage(activity, chatId, false);
	}

	public static void openConversationPage(Activity activity, long chatId, boolean isForSMS) {
		// For dual pane, load the chat view on the detail pane. For others goto chatviewer activity.
		if (activity instanceof MainMenuItemsActivity) {
			MainMenuItemsActivity mainActivity = (MainMenuItemsActivity) activity;
			if (mainActivity.isDualPane()) {
				mainActivity.showChatConversationInDetailPane(chatId, isForSMS, false, false, true);
				return;
			}
		}
		ZalteriaUIUtil.startConversationActivity(activity, chatId, isForSMS, false, false);
	}

	public static long createChat(ArrayList<ZKParticipant> participants, Activity activity, boolean isForSMS) {
		return createChat(participants, activity, isForSMS, ZalteriaSDK.getProfileManager().getActiveProfile());
	}

	public static long createChat(ArrayList<ZKParticipant> participants, Activity activity, boolean isForSMS, ZKProfile selectedProfile) {
		ZVLog.i(TAG, "createChat: isForSMS - " + isForSMS);
		// An empty list shows an alert and returns -1 without calling the SDK.
		if (participants.size() > 0) {
			long chatId;
			if (isForSMS) {
				ZVLog.i(TAG, "profile: " + selectedProfile.getProfileId());
				chatId = ZalteriaSDK.getProfileManager().composeSMSChatWithParticipants(participants, selectedProfile.getProfileId());
			}
			else {
				chatId = ZalteriaSDK.getIMManager().composeChatWithParticipants(participants);
			}
			// Any id flagged by checkErrorForChatId becomes -1, the single failure value callers
			// test for.
			if (Utility.checkErrorForChatId(chatId, activity)) {
				return -1;
			}
			return chatId;
		}
		else {
			Utility.showInAppNotification(activity, R.string.ALERT_couldnt_create_conversation, Style.ALERT);
		}
		return -1;
	}

}
