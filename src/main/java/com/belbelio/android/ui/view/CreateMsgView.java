/*
 * Runs the message composer inside a chat screen. It wires the text editor, the attachment tabs
 * (camera, gallery, audio, contact card, location), the send button, the audio recorder panel and
 * the expiry selector found in the given parent view, and turns their events into outgoing
 * messages through MessageUtils. The constructor picks one of two modes: the chat composer, or an
 * SMS-only editor with its own send button. Tab state, the chat (created before each send while
 * composing a new message), typing state and the expiry seconds are shared across the handlers.
 * The host must forward onResume, onPause and onDestroy so drafts are saved and restored per chat
 * and the composing state is closed.
 */
package com.belbelio.android.ui.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.ShareContactActivity;
import com.belbelio.android.ui.activity.ShareLocationActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.fragments.MediaSelectionDialogFragment;
import com.belbelio.android.ui.fragments.ShareContactFragment;
import com.belbelio.android.util.ChatUtil;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.MessageUtils;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaAudioRecordManager;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaProgressButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaPostButton;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CreateMsgView implements View.OnClickListener, ZalteriaAudioRecordManager.OnRecordingListener,
        ZalteriaProgressButton.OnZalteriaRecordButtonClickListener {

    private final static String TAG = CreateMsgView.class.getName();
    private final ViewActionListener mActionListener;
    private final Activity mActivity;
    private final ZalteriaAudioRecordManager mAudioRecordManager;
    private final LinearLayout mAudioView;
    private final EditText mTextMessageEditor;
    private final ImageButton mTextButton;
    private final ImageButton mCameraButton;
    private final ImageButton mGalleryButton;
    private final ImageButton mAudioButton;
    private final ImageButton mVCFButton;
    private final ImageButton mLocationButton;
    private final ImageButton mSendButton;
    /**
     * Fixed at construction; decides which layouts are visible and which editor onResume and
     * onDestroy read the draft from.
     */
    private final boolean mIsForSMS;
    /**
     * True when no chat exists yet: participants come from the listener, a chat is created when
     * sending, and typing notifications are not sent.
     */
    private final boolean mIsNewMsg;
    private final RelativeLayout mAudioRecordLayout;
    private final ZalteriaProgressButton mAudioRecord;
    private final ZalteriaButton mAudioCancel;
    private final ZalteriaButton mAudioPost;
    private final View mView;
    // for snap chat
    private final RelativeLayout mSnapChatButton;
    private final ImageView mSnapChatImage;
    private final ZalteriaTextView mSnapChatText;
    /**
     * Tab ids are stored as view tags and dispatched in onClick. They share one int space with the
     * TAG_ values below, so every value must stay distinct.
     */
    private static final int TAB_TEXT = 0;
    private static final int TAB_CAMERA = 1;
    private static final int TAB_GALLERY = 2;
    private static final int TAB_EMOJI = 3;
    private static final int TAB_SOUND = 4;
    private static final int TAB_VCF = 5;
    private static final int TAB_LOCATION = 6;
    /**
     * View tags for the non-tab controls; onClick and onZalteriaKeyclick switch on these.
     */
    private static final int TAG_SEND_BUTTON = 10;
    private static final int TAG_AUDIO_RECORD_BUTTON = 11;
    private static final int TAG_AUDIO_POST_BUTTON = 12;
    private static final int TAG_AUDIO_CANCEL_BUTTON = 13;
    private static final int TAG_AUDIO_RECORD_LAYOUT = 14;
    private static final int TAG_SNAP_CHAT = 15;
    private static final int TAG_SNAP_IMAGE = 16;
    private static final int TAG_SNAP_TEXT = 17;
    /**
     * Default recording limit, in the units the record button and recorder use, when no expiry is
     * selected.
     */
    private static final int MAX_RECORD_TIME = 60;
    private int mCurrentTab = TAB_TEXT;
    /**
     * Set only by the SMS editor's send path after sendTextMessage returns true.
     */
    private boolean mHasAnyOutboundMsgSent = false;
    private OnTextEditorTouchChange mOnTextEditorTouchChange;
    /**
     * Null until a chat exists; in new-message mode createChatForNewMessage fills it.
     */
    private ZKChat mZkChat;
    /**
     * Assigned only in SMS mode and null otherwise, so callers read it only when mIsForSMS is
     * true.
     */
    private ZalteriaEditText mSmsTextEditor;
    /**
     * True between sending the composing state and sending the finished state; it keeps the
     * composing event from being sent on every keystroke.
     */
    private boolean mIsTyping = false;
    /**
     * -1 means no expiry; otherwise 3, 5 or 9 from the dialog. It is passed to setValidFor on each
     * message and also caps audio recording length.
     */
    private int mExpireSeconds = -1;
    /**
     * Pending task that sends the finished-composing state after a pause in typing; null when none
     * is scheduled.
     */
    private Timer mTypingTimer = null;

    /**
     * Convenience constructor for an existing chat: isNewMsg is false.
     */
    public CreateMsgView(ViewActionListener actionListener, View parentView,
            Activity activity, ZKChat zkChat, boolean isForSMS) {
        this(actionListener, parentView, activity, zkChat, false, isForSMS);
    }

    public CreateMsgView(ViewActionListener actionListener, View parentView,
            Activity activity, ZKChat zkChat, boolean isNewMsg, boolean isForSMS) {
         // Starts a credit-info fetch when the session has none cached, so balance data is
         // available for SMS checks.
         if (Session.getInstance().balanceInfo == null) {
            Utility.getUserCreditInfo();
        }
        // setup create new message action lister to local
        mActionListener = actionListener;
        mIsNewMsg = isNewMsg;
        mView = parentView;
        mActivity = activity;
        mZkChat = zkChat;
        mIsForSMS = isForSMS;

        // setup audio record
        mAudioRecordManager = new ZalteriaAudioRecordManager(this, activity);

        mAudioView = (LinearLayout) mView
                .findViewById(R.id.audio_view);
        mTextMessageEditor = (EditText) mView
                .findViewById(R.id.text_editor);
        // Cleared before the watcher is attached, so this reset does not trigger typing or
        // send-button logic.
        mTextMessageEditor.setText("");
        mTextMessageEditor.addTextChangedListener(new SendMessageTextWatcher());
        mTextMessageEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the editor snaps back to the text tab, which also hides the audio panel
                // and stops any recording.
                if (hasFocus) {
                    if (mCurrentTab != TAB_TEXT){
                        updateDefaultTab();
                    }
                }else{
                    hideKeypad();
                }
            }
        });
        mTextMessageEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when a touch listener is registered: the host is notified first, and
                // the keypad is opened 300 ms later on the main thread, after editorOnTouch has
                // returned.
                if (mOnTextEditorTouchChange != null)
                {
                    mOnTextEditorTouchChange.editorOnTouch();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openKeyPad(mActivity);
                        }
                    }, 300);
                }
            }
        });
        mTextButton = (ImageButton) mView
                .findViewById(R.id.msg_tab_text);
        mTextButton.setTag(TAB_TEXT);
        mTextButton.setOnClickListener(this);
        if (Utility.isVykeApp()) {
            mTextButton.setVisibility(View.GONE);
        }
        mCameraButton = (ImageButton) mView
                .findViewById(R.id.msg_tab_camera);
        mCameraButton.setTag(TAB_CAMERA);
        mCameraButton.setOnClickListener(this);
        mGalleryButton = (ImageButton) mView
                .findViewById(R.id.msg_tab_image);
        mGalleryButton.setTag(TAB_GALLERY);
        mGalleryButton.setOnClickListener(this);
        mAudioButton = (ImageButton) mView
                .findViewById(R.id.msg_tab_mic);
        mAudioButton.setTag(TAB_SOUND);
        mAudioButton.setOnClickListener(this);
        mVCFButton = (ImageButton) mView
                .findViewById(R.id.msg_tab_user);
        mVCFButton.setTag(TAB_VCF);
        mVCFButton.setOnClickListener(this);
        mLocationButton = (ImageButton) mView
                .findViewById(R.id.msg_tab_location);
        mLocationButton.setTag(TAB_LOCATION);
        mLocationButton.setOnClickListener(this);

        mSendButton = (ImageButton) mView
                .findViewById(R.id.send_button);
        // Use the theme color to create send message button background
        Drawable sendButtonDrawableBackground = ThemeUtil.convertThemeDrawable(
                R.drawable.msg_send_btn,
                Utility.getColorResource(R.color.send_button_color));
        mSendButton.setImageDrawable(sendButtonDrawableBackground);
        mSendButton.setTag(TAG_SEND_BUTTON);
        mSendButton.setOnClickListener(this);
        // The send button starts disabled and is enabled by the text watcher once the text is
        // non-empty and the listener allows sending.
        updateSendButton(false);
        mAudioRecordLayout = (RelativeLayout) mView
                .findViewById(R.id.audio_record_layout);
        mAudioRecordLayout.setTag(TAG_AUDIO_RECORD_LAYOUT);
        mAudioRecordLayout.setOnClickListener(this);
        mAudioRecord = (ZalteriaProgressButton) mView
                .findViewById(R.id.audio_start);
        // Presses on the record button are reported to onZalteriaKeyclick with this layout as the
        // view, whose tag is TAG_AUDIO_RECORD_LAYOUT.
        mAudioRecord.setParentView(mAudioRecordLayout, this);
        // Initial scale only; startStopRecording sets it again for each recording, from
        // getMaxRecordTime.
        mAudioRecord.setMaxVlaue(MAX_RECORD_TIME);

        mAudioCancel = (ZalteriaButton) mView
                .findViewById(R.id.audio_cancel);
        mAudioCancel.setTag(TAG_AUDIO_CANCEL_BUTTON);
        mAudioCancel.setOnClickListener(this);
        mAudioPost = (ZalteriaButton) mView
                .findViewById(R.id.audio_post);

        Drawable sendButtonDrawableChat = new ZalteriaPostButton(activity).getDrawable();
        Utility.setBackground(mAudioPost, sendButtonDrawableChat);

        mAudioPost.setTag(TAG_AUDIO_POST_BUTTON);
        mAudioPost.setOnClickListener(this);

        // for snap chat
        mSnapChatButton = (RelativeLayout) mView
                .findViewById(R.id.snap_chat_button);
        mSnapChatButton.setTag(TAG_SNAP_CHAT);
        mSnapChatButton.setOnClickListener(this);

        mSnapChatImage = (ImageView) mView.findViewById(R.id.snap_chat_Image);
        mSnapChatImage.setTag(TAG_SNAP_IMAGE);
        mSnapChatImage.setOnClickListener(this);

        mSnapChatText = mView.findViewById(R.id.snap_chat_text);
        mSnapChatText.setTag(TAG_SNAP_TEXT);
        mSnapChatText.setOnClickListener(this);

        LinearLayout snapChatLayout = mView.findViewById(R.id.snap_chat_layout);
        LinearLayout messageInputLayout = mView.findViewById(R.id.message_input_layout);
        LinearLayout messageInputTypeLayout = mView.findViewById(R.id.message_input_type_layout);
        LinearLayout createSmsLayout = mView.findViewById(R.id.create_sms);

        // SMS mode uses its own editor and send button and hides the chat composer, tab bar and
        // expiry layouts.
        if (isForSMS) {
            ImageButton smsSendButton = mView.findViewById(R.id.sms_send_button);
            mSmsTextEditor = mView.findViewById(R.id.sms_text_editor);

            // In share mode the SMS body is prefilled with the share text, formatted with the
            // active profile number prefixed by "+".
            if (mActionListener.isForShare()) {
                mSmsTextEditor.setText(String.format(Utility.getStringResource(R.string.SMS_share_my_number_body),
                        "+" + ZalteriaSDK.getProfileManager().getActiveProfile().getProfileNumber()));
            }
            smsSendButton.setImageDrawable(sendButtonDrawableBackground);
            smsSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isForSMS) {
                        ZKProfile profile = ZalteriaSDK.getProfileManager().getActiveProfile();

                        boolean isPSTNEnabled = Utility.getResource().getBoolean(R.bool.SIM_PROFILE__pstn__enable);
                        // A SIM profile cannot send SMS when the PSTN resource flag is off. The
                        // user gets a warning formatted with the app name, worded differently when
                        // non-SIM profiles exist, and nothing is sent.
                        if (profile != null && profile.isSimProfile() == true && isPSTNEnabled == false) {
                            String appName = Utility.getStringResource(R.string.APP_name);
                            String warningString = Utility.getStringResource(R.string.SIM_PROFILE__pstn__not_supported_and_user_dont_have_vn);

                            ArrayList<ZKProfile> nonSimProfiles = ZalteriaSDK.getProfileManager().getAllNonSimProfile();
                            // use a different warning when the user has a non-sim profile
                            if (nonSimProfiles != null && nonSimProfiles.size() > 0) {
                                warningString = Utility.getStringResource(R.string.SIM_PROFILE__pstn__not_supported_and_user_has_vn);
                            }
                            DialogUtil.showAlert(mActivity, Utility.getStringResource(R.string.APP_name),
                                    String.format(warningString, appName), Utility.getStringResource(R.string.COMMON_ok), null, null, null);
                            return;
                        }
                    }
                        String message = mSmsTextEditor.getText().toString().trim();

                    ZVLog.d(TAG, "message : " + message);

                    // Whitespace-only input trims to empty and is ignored.
                    if (!TextUtils.isEmpty(message)) {
                        List<ZKParticipant> participants = new ArrayList<>();

                        // Participants come from the listener for a new message and from the chat
                        // otherwise; with neither, the list stays empty.
                        if (mIsNewMsg) {
                            participants = mActionListener.getParticipants();
                        } else if (mZkChat != null){
                            participants = mZkChat.getParticipants();
                        }
                            // The balance check is asynchronous and its callbacks may arrive off
                            // the UI thread, so all UI work is posted with runOnUiThread. A false
                            // result ends here silently.
                            ZalteriaUIUtil.canSendSms(participants, activity, new ZKCallbacks.ZKGenericCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean success) {
                                    // update the UI on the UI thread
                                    if (!success) {
                                        return;
                                    }

                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // True only means a chat existed and the send was
                                            // started. Credit info is then refreshed, the flag
                                            // set, the editor cleared and the host asked to close.
                                            if (sendTextMessage(message)) {
                                                Utility.getUserCreditInfo();
                                                mHasAnyOutboundMsgSent = true;
                                                mSmsTextEditor.setText("");
                                                if (mActionListener != null) {
                                                    mActionListener.checkAndClose();
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogUtil.showAlert(mActivity, Utility.getStringResource(R.string.APP_name),
                                                    errorMessage, Utility.getStringResource(R.string.COMMON_ok), null, null, null);
                                        }
                                    });
                                }
                            });
                    }
                }
            });

            snapChatLayout.setVisibility(View.GONE);
            messageInputLayout.setVisibility(View.GONE);
            messageInputTypeLayout.setVisibility(View.GONE);
            createSmsLayout.setVisibility(View.VISIBLE);
        } else {
            snapChatLayout.setVisibility(View.VISIBLE);
            messageInputLayout.setVisibility(View.VISIBLE);
            messageInputTypeLayout.setVisibility(View.VISIBLE);
            createSmsLayout.setVisibility(View.GONE);
        }
        // Selects the text tab, which also resets every tab icon and hides the audio panel.
        updateDefaultTab();

        // On tablets both editors get at least three lines; mSmsTextEditor is null outside SMS
        // mode, hence the checks.
        if (activity instanceof MainMenuItemsActivity) {
            MainMenuItemsActivity menuActivity = (MainMenuItemsActivity)activity;
            if (menuActivity.isTablet()) {
                if(mTextMessageEditor != null){
                    mTextMessageEditor.setMinLines(3);
                }
                if(mSmsTextEditor != null){
                    mSmsTextEditor.setMinLines(3);
                }
            }
        }
    }

    /**
     * Cancels a pending finish-typing task when composing already ended another way, so a second
     * finished state is not sent later.
     */
    private void clearTypingTimer() {
        if (mTypingTimer != null) {
            mTypingTimer.cancel();
            mTypingTimer = null;
        }
    }

    /**
     * Runs on every send while mIsNewMsg is true. In share mode the chat is tied to the SIM
     * profile. A negative id from ChatUtil leaves mZkChat unchanged, and callers then skip sending
     * because it is still null.
     */
    private void createChatForNewMessage() {
        ZVLog.i(TAG, "createChatForNewMessage: mIsNewMsg - " + mIsNewMsg + " mIsForSMS - " + mIsForSMS );
        if (mIsNewMsg) {
            long chatId;

            ArrayList<ZKParticipant> participants = mActionListener
                    .getParticipants();

                if (mActionListener.isForShare()) {
                    chatId = ChatUtil.createChat(participants, mActivity,
                            mIsForSMS, ZalteriaSDK.getProfileManager().getSimProfile());
                } else {
                    chatId = ChatUtil.createChat(participants, mActivity,
                            mIsForSMS);
                }

            if (chatId >= 0) {
                mZkChat = ZalteriaSDK.getIMManager().getChatById(chatId);
            }
        }
    }

    /**
     * Only acts in new-message mode. A normal send opens the conversation, while share mode
     * records the invited flag. The activity is then finished unless it is MainMenuItemsActivity,
     * which keeps the composer on screen.
     */
    private void doActionAfterSend(long chatId) {
        if (mIsNewMsg) {
            if (!mActionListener.isForShare()) {
                ChatUtil.openConversationPage(mActivity, chatId,
                        mIsForSMS);
            } else {
                // For share mode, update corresponding flag
                ZalteriaPreferenceUtil.getInstance().setBooleanValue(
                        "is_somebody_invited", true);
            }
            if (mActivity instanceof MainMenuItemsActivity) {
                // Do nothing
            } else {
                mActivity.finish();
            }
        }
    }

    /**
     * Returns false after requesting any missing photo permissions, and the caller falls back to
     * the text tab. Otherwise it shows the media picker dialog, passing the chat id (or -1 when
     * there is no chat), expiry and participants. The activity must be a FragmentActivity.
     */
    private boolean getImage(boolean fromGallery) {
        List<String> permissions = PermissionUtil
                .getPhotoPermissions(mActivity);
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(mActivity, permissions
                    .toArray(new String[permissions.size()]),
                    504);

            return false;
        }

        FragmentManager fragmentManager = ((FragmentActivity) mActivity)
                .getSupportFragmentManager();
        MediaSelectionDialogFragment mediaSelectionFragment = new MediaSelectionDialogFragment();
        Bundle bundle = MediaSelectionDialogFragment.getBundle(
                mZkChat != null ? mZkChat.getId() : -1L, fromGallery,
                mExpireSeconds, mIsNewMsg, mActionListener.getParticipants());

        mediaSelectionFragment.setArguments(bundle);
        mediaSelectionFragment.show(fragmentManager, "select_media");

        return true;
    }

    private int getMaxRecordTime() {
        // Example: an expiry of 5 limits recording to 5; with no expiry (-1) the limit is 60.
        return mExpireSeconds == -1 ? MAX_RECORD_TIME : mExpireSeconds;
    }

    /**
     * Besides enabling or disabling the button, this forces the text tab when another tab is
     * active and the listener no longer allows sending.
     */
    private void updateSendButton(boolean status) {
        ZVLog.d(TAG, "updateSendButton : " + status);
        if (mCurrentTab != TAB_TEXT && !mActionListener.canEnableSendButton()) {
            updateTab(TAB_TEXT);
        }

        mSendButton.setEnabled(status);
        mSendButton.setClickable(status);
    }

    /**
     * Restarts a 5-second countdown on each call, so every edit pushes the deadline back. Typing
     * at 0 s and 3 s sends the finished state at about 8 s. Timer runs on its own thread, so only
     * the flag change is posted to the UI thread.
     */
    private void setTimerForFinishTyping() {
        if (mTypingTimer != null) {
            mTypingTimer.cancel();
            mTypingTimer = null;
        }
        mTypingTimer = new Timer();
        TimerTask timeoutFinishTyping = new TimerTask() {
            @Override
            public void run() {
                if (mZkChat != null) {
                    mZkChat.sendFinishedComposingChatState();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsTyping = false;
                        }
                    });
                }
            }
        };
        mTypingTimer.schedule(timeoutFinishTyping, 5000L);
    }

    private void showExpiryTimeSelectDialog() {
        String second = " " + Utility.getStringResource(R.string.COMMON_seconds);
        CharSequence[] options = new String[]{
                "3" + second,
                "5" + second,
                "9" + second};
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps the option index to seconds: 0 gives 3, 1 gives 5, 2 gives 9. Dismissing
                // the dialog without a choice leaves the previous value.
                switch (which) {
                    case 0:
                        mExpireSeconds = 3;
                        break;
                    case 1:
                        mExpireSeconds = 5;
                        break;
                    case 2:
                        mExpireSeconds = 9;
                        break;
                    default:
                        mExpireSeconds = -1;
                        break;
                }
                // Only a positive choice switches the icon on and shows the seconds in the accent
                // color.
                if (mExpireSeconds > 0) {
                    mSnapChatImage.setImageResource(R.drawable.btn_snap_chat_on);
                    mSnapChatText.setText(String.valueOf(mExpireSeconds));
                    mSnapChatText.setTextColor(Color.parseColor("#e13a20"));
                }
            }
        });
        builder.create().show();
    }

    /**
     * Toggles recording. Stopping enables posting and relabels the button as re-record. Starting
     * disables posting until the recording stops, and sets the same limit on the button and the
     * recorder so the progress scale matches the cutoff.
     */
    private void startStopRecording() {

        if (mAudioRecordManager.isRecording()) {
            mAudioRecord.setCenterText(Utility.getStringResource(R.string.RECORDINGCONTROL_rerecord_button));
            mAudioRecord.stopRecord();
            mAudioPost.setClickable(true);
            mAudioPost.setEnabled(true);
            mAudioRecordManager.stopRecording();
        } else {
            mAudioRecord.startRecord();
            mAudioRecord.setCenterText(Utility.getStringResource(R.string.RECORDINGCONTROL_stop_button));
            mAudioPost.setClickable(false);
            mAudioPost.setEnabled(false);
            int maxRecordTime = getMaxRecordTime();
            mAudioRecord.setMaxVlaue(maxRecordTime);
            mAudioRecordManager.startRecording(maxRecordTime);
        }
    }

    /**
     * Acts as a toggle: an active expiry is cleared and its icon and label reset; otherwise the
     * user picks a duration.
     */
    private void updateSnapChat() {
        if (mExpireSeconds > 0) {
            mExpireSeconds = -1;
            mSnapChatText.setText("");
            mSnapChatImage.setImageResource(R.drawable.btn_snap_chat_off);
        } else {
            showExpiryTimeSelectDialog();
        }
    }

    /**
     * Central tab switch. Each tab block both highlights its button and performs that tab's
     * action, and non-selected buttons are reset. A failed permission check calls back with
     * TAB_TEXT, which always ends the recursion because the text tab needs no permission. Early
     * returns leave the icons of later tabs as they were.
     */
    private void updateTab(int tab) {
        // While sending is not allowed, only the text tab can be selected.
        if (!mActionListener.canEnableSendButton() && tab != TAB_TEXT) {
            // Once the message is unable be sent, only support text input.
            return;
        }
        mCurrentTab = tab;
        if (TAB_LOCATION == tab) {
            mLocationButton.setImageResource(R.drawable.msg_tab_location_selected);
        } else {
            mLocationButton.setImageResource(R.drawable.msg_tab_location);
        }
        // Without location permission, it requests it and falls back to the text tab; that second
        // pass also resets the location icon set above.
        if (TAB_LOCATION == tab) {

            boolean hasPermission = PermissionUtil
                    .hasLocationAccessPermission(mActivity);
            if (!hasPermission) {
                ActivityCompat.requestPermissions(mActivity, new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION },
                        507);
                updateTab(TAB_TEXT);
                return;
            }
            Intent intent = new Intent(mActivity, ShareLocationActivity.class);
            Bundle locationBundle = ShareLocationActivity.Companion
                    .getBundle(mZkChat != null ? mZkChat.getId() : -1L,
                            mIsNewMsg, mActionListener.getParticipants());
            intent.putExtras(locationBundle);
            // A new message starts the activity for a result so the host receives the outcome; an
            // existing chat just starts it.
            if (mIsNewMsg) {
                mActivity
                        .startActivityForResult(intent, 203);
            } else {
                mActivity.startActivity(intent);
            }
            mActionListener.updateListOnResume();
        }
        if (TAB_TEXT == tab) {
            mTextMessageEditor.requestFocus();
            mTextButton.setImageDrawable(Utility
                    .getColorImage(R.drawable.msg_tab_text_selected_wt,
                            mActivity));
        } else {
            mTextButton.setImageResource(R.drawable.msg_tab_text);
        }

        // Camera and audio do nothing further while a call is in progress.
        if (TAB_CAMERA == tab) {
            if (ZalteriaCallManager.getInstance().isInCall()) {
                return;
            }
            if (!getImage(false)) {
                updateTab(TAB_TEXT);

                return;
            } else {
                mActionListener.moveToListFocus();
            }
            // The highlight color comes from a resource color when the resource flag is set, else
            // from the theme base color.
            if (mActivity.getResources().getBoolean(
                    R.bool.COMMON_is_different_color_button)) {
                mCameraButton.setImageDrawable(Utility.getColorImage(R.drawable.msg_tab_camera,
                        mActivity, ContextCompat.getColor(mActivity, R.color.msg_icon_color_button)));
            } else {

                mCameraButton.setImageDrawable(Utility
                        .getColorImage(R.drawable.msg_tab_camera, mActivity,
                                ThemeUtil.getThemeBaseColor()));
            }
            mActionListener.updateListOnResume();
        } else {
            mCameraButton.setImageDrawable(ContextCompat.getDrawable(mActivity,
                    R.drawable.msg_tab_camera));
        }
        if (TAB_GALLERY == tab) {
            if (!getImage(true)) {
                updateTab(TAB_TEXT);

                return;
            } else {
                mActionListener.moveToListFocus();
            }
            mActionListener.updateListOnResume();
            if (mActivity.getResources().getBoolean(
                    R.bool.COMMON_is_different_color_button)) {
                mGalleryButton.setImageDrawable(Utility.getColorImage(R.drawable.msg_tab_image,
                        mActivity, ContextCompat.getColor(mActivity, R.color.msg_icon_color_button)));
            } else {
                mGalleryButton.setImageDrawable(Utility
                        .getColorImage(R.drawable.msg_tab_image, mActivity,
                                ThemeUtil.getThemeBaseColor()));
            }
        } else {
            mGalleryButton.setImageDrawable(ContextCompat.getDrawable(mActivity,
                    R.drawable.msg_tab_image));
        }
        if (TAB_SOUND == tab) {
            if (ZalteriaCallManager.getInstance().isInCall()) {
                return;
            }
            List<String> permissions = PermissionUtil
                    .getRecordAudioPermissions(mActivity);
            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(mActivity, permissions
                        .toArray(new String[permissions.size()]),
                        505);
                updateTab(TAB_TEXT);

                return;
            } else {
                mActionListener.moveToListFocus();
            }
            // Prepares the recorder and shows the panel with zero progress. Posting stays disabled
            // until a recording is stopped.
            mAudioRecordManager.init();
            mAudioView.setVisibility(View.VISIBLE);
            mAudioPost.setClickable(false);
            mAudioPost.setEnabled(false);

            mAudioRecord.setPercentageValue(0);
            mAudioRecord
                    .setCenterText(Utility.getStringResource(R.string.RECORDINGCONTROL_start_recording_button));
            if (mActivity.getResources().getBoolean(
                    R.bool.COMMON_is_different_color_button)) {
                mAudioButton.setImageDrawable(Utility.getColorImage(R.drawable.msg_tab_mic,
                        mActivity, ContextCompat.getColor(mActivity, R.color.msg_icon_color_button)));
            } else {

                mAudioButton.setImageDrawable(Utility.getColorImage(
                        R.drawable.msg_tab_mic, mActivity, ThemeUtil.getThemeBaseColor()));
            }
        } else {
            // Leaving the audio tab stops any recording in progress and hides the panel.
            mAudioButton.setImageResource(R.drawable.msg_tab_mic);
            stopRecording();
            mAudioView.setVisibility(View.GONE);
        }

        if (TAB_VCF == tab) {
            // Without contacts permission, it requests it and falls back to the text tab;
            // otherwise it opens the contact picker with the same chat-id, new-message and
            // participants data as location.
            if (!PermissionUtil.hasContactsReadPermission(mActivity)) {
                ActivityCompat.requestPermissions(mActivity, new String[] {
                        Manifest.permission.READ_CONTACTS
                },
                        506);
                updateTab(TAB_TEXT);
                return;
            } else {
                mActionListener.moveToListFocus();
            }
            Intent intent = new Intent(mActivity, ShareContactActivity.class);
            Bundle contactBundle = ShareContactFragment.getBundle(
                    mZkChat != null ? mZkChat.getId() : -1L, mIsNewMsg,
                    mActionListener.getParticipants());
            intent.putExtras(contactBundle);
            if (mIsNewMsg) {
                mActivity.startActivityForResult(intent,
                        203);
            } else {
                mActivity.startActivity(intent);
            }
            mVCFButton.setImageDrawable(Utility.getColorImage(R.drawable.msg_tab_user,
                    mActivity));
            mActionListener.updateListOnResume();
        } else {
            mVCFButton.setImageResource(R.drawable.msg_tab_user);
        }
    }

    /**
     * Re-checks the send button. When sending is allowed but the trimmed text is empty, the button
     * is left unchanged; when sending is not allowed it is disabled, which can also force the text
     * tab.
     */
    public void checkEnable() {
        ZVLog.d(TAG, "checkEnable : "
                + mActionListener.canEnableSendButton());
        if (mActionListener.canEnableSendButton()) {
            String message = mTextMessageEditor.getText().toString().trim();
            ZVLog.d(TAG, "message : " + message);
            if (!TextUtils.isEmpty(message)) {
                updateSendButton(message.length() > 0);
            }
        } else {
            updateSendButton(false);
        }
    }

    public boolean hasAnyOutboundMsgSent() {
        return mHasAnyOutboundMsgSent;
    }

    public void hideKeypad() {
        if (mTextMessageEditor != null && mActivity != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(mTextMessageEditor.getWindowToken(), 0);
        }
    }

    /**
     * Dispatches on the view's integer tag. A view with no tag unboxes null and throws
     * NullPointerException, which is caught and the click ignored.
     */
    @Override
    public void onClick(View v) {
        int tag = 0;

        try {
            tag = (int) v.getTag();
        } catch (NullPointerException e) {
            return;
        }
        ZVLog.i(TAG, "onClick");
        String message = "";
        switch (tag) {
            case TAB_TEXT:
            case TAB_CAMERA:
            case TAB_GALLERY:
            case TAB_SOUND:
            case TAB_VCF:
            case TAB_LOCATION:
            case TAB_EMOJI:
                updateTab(tag);
                break;
            case TAG_SEND_BUTTON:
                // send text
                message = mTextMessageEditor.getText().toString().trim();
                ZVLog.i(TAG, "message: " + message);

                // checkAndClose is called even when the text was empty and nothing was sent.
                if (!TextUtils.isEmpty(message)) {
                    sendTextMessage(message);
                }

                if (mActionListener != null) {
                    mActionListener.checkAndClose();
                }

                break;
            case TAG_AUDIO_RECORD_BUTTON:
                // audio
                if (mAudioRecordManager.isRecording()) {
                    mAudioPost.setClickable(true);
                    mAudioPost.setEnabled(true);
                    mAudioRecordManager.stopRecording();
                } else {
                    mAudioPost.setClickable(false);
                    mAudioPost.setEnabled(false);
                    mAudioRecordManager.startRecording(getMaxRecordTime());
                }

                break;
            case TAG_AUDIO_POST_BUTTON:
                // audio
                if (mAudioRecordManager.isRecorded()) {
                    sendAudioMessage();

                    if (mActionListener != null) {
                        mActionListener.checkAndClose();
                    }
                }
                // falls through to reset the tab
            case TAG_AUDIO_CANCEL_BUTTON:
                updateDefaultTab();

                if (mActionListener != null) {
                    mActionListener.checkAndClose();
                }

                break;
            case TAG_SNAP_CHAT:
            case TAG_SNAP_IMAGE:
            case TAG_SNAP_TEXT:
                updateSnapChat();

                break;
        }
    }

    /**
     * Stops recording, then saves any non-empty draft from the active editor under the chat's key
     * so onResume can restore it.
     */
    public void onDestroy() {
        stopRecording();
        String text;
        if (mIsForSMS){
            text = mSmsTextEditor.getText().toString();
        }else{
            text = mTextMessageEditor.getText().toString();
        }
        hideKeypad();
        if (mZkChat != null && !TextUtils.isEmpty(text)) {
            ZalteriaPreferenceUtil.getInstance().setStringValue(mZkChat.getChatId(), text);
        }
    }

    @Override
    public void onMaxTimeReached() {
        startStopRecording();
        mAudioRecord.setPercentageValue(0);
    }

    /**
     * Closes an open composing state so the other side does not keep seeing typing, and cancels
     * the pending timer that would send it again.
     */
    public void onPause() {
        if (mZkChat != null && mIsTyping) {
            mZkChat.sendFinishedComposingChatState();
            mIsTyping = false;
            clearTypingTimer();
        }
        hideKeypad();
    }

    @Override
    public void onProcess(int progress) {    mAudioRecord.setPercentageValue(progress);
    }

    /**
     * Restores a saved draft into the editor for the current mode once, then clears the stored
     * value so it is not restored again.
     */
    public void onResume() {
        mIsTyping = false;
        if (mZkChat != null)
        {
            String text = ZalteriaPreferenceUtil.getInstance().getStringValue(mZkChat.getChatId(), null);
            if (!TextUtils.isEmpty(text))
            {
                if (mIsForSMS){
                    mSmsTextEditor.setText(text);
                }else{
                    mTextMessageEditor.setText(text);
                }
                ZalteriaPreferenceUtil.getInstance().setStringValue(mZkChat.getChatId(), null);
            }

        }
    }

    @Override
    public void onZalteriaKeyclick(View v, boolean isDown) {
        int tag = 0;
        try {
            tag = (int) v.getTag();
        } catch (NullPointerException e) {
            return;
        }

        switch (tag) {
            case TAG_AUDIO_RECORD_LAYOUT:
                if (isDown && PermissionUtil.hasRecordAudioPermission(mActivity, 40)) {
                    startStopRecording();
                }

                break;
        }
    }

    /**
     * Focuses the editor and forces the soft keyboard open; nothing happens without an editor or
     * context.
     */
    public void openKeyPad(final Context context) {
        if (mTextMessageEditor != null && context != null) {
            mTextMessageEditor.requestFocus();
            final InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(mTextMessageEditor,
                    InputMethodManager.SHOW_FORCED);

        }
    }

    /**
     * Creates the chat in new-message mode, then sends the recorded file as an audio attachment
     * with the current expiry. Nothing is sent when no chat exists.
     */
    public void sendAudioMessage() {
        this.createChatForNewMessage();
        if (mZkChat != null) {
            MessageUtils messageUtils = new MessageUtils(mZkChat);
            messageUtils.setAttachmentFile(mAudioRecordManager.getRecordedFile(), ZKMessage.ZKAttachmentType.AUDIO);
            messageUtils.setValidFor(mExpireSeconds);
            messageUtils.sendMessage();
            doActionAfterSend(mZkChat.getId());
        }
    }

    /**
     * Sends composing and finished states only for an existing non-SMS chat, and keeps the send
     * button in step with the text length.
     */
    private class SendMessageTextWatcher implements TextWatcher {

        public SendMessageTextWatcher() {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after onTextChanged, so each edit while typing restarts the 5-second finish
            // timer.
            if (!mIsNewMsg && mIsTyping) {
                setTimerForFinishTyping();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            if (s != null) {
                int len = s.toString().length();
                if (mZkChat != null && !mIsNewMsg && !mIsForSMS) {
                    // The first character sends the composing state once; clearing the editor ends
                    // it immediately and drops the pending timer.
                    if (len > 0 && !mIsTyping) {
                        mZkChat.sendComposingChatState();
                        mIsTyping = true;
                    } else if (len == 0 && mIsTyping) {
                        mIsTyping = false;
                        mZkChat.sendFinishedComposingChatState();
                        clearTypingTimer();
                    }
                }

                // The length here counts whitespace, so "  " enables the button, but the send
                // handler trims it to empty and sends nothing.
                boolean status = false;
                if (len > 0) {
                    status = mActionListener.canEnableSendButton() ? true
                            : false;
                }
                updateSendButton(status);
            }
        }
    }

    /**
     * Returns true whenever a chat exists, before the asynchronous SMS check finishes, so true
     * does not mean the SMS was sent.
     */
    public boolean sendTextMessage(String message) {
        ZVLog.i(TAG, "sendTextMessage: " + message);
        this.createChatForNewMessage();
        if (mZkChat != null) {
            final MessageUtils messageUtils = new MessageUtils(mZkChat);
            messageUtils.setBody(message);
            messageUtils.setValidFor(mExpireSeconds);

            if (mIsForSMS) {
                ZalteriaUIUtil.canSendSms(mZkChat.getParticipants(), mActivity, new ZKCallbacks.ZKGenericCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean status) {
                        // On insufficient balance, a dialog offers a purchase action that opens
                        // the credit payment screen and finishes this activity.
                        if (!status) {
                            DialogUtil.showAlert(mActivity, Utility.getStringResource(R.string.SMS_Insufficient_blance_msg), Utility.getStringResource(R.string.COMMON_Buy), new ZalteriaDialog.OnPositiveButtonClickListener() {
                                @Override
                                public void onClick() {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = SimpleDefaultActivity.getIntent(mActivity, DefaultScreenResolver.ID_CREDIT_PAYMENT_TYPE);
                                            mActivity.startActivity(intent);
                                            mActivity.finish();
                                        }
                                    });
                                }
                            }, Utility.getStringResource(R.string.COMMON_cancel), null);
                        } else {
                            // The sender number comes from the SIM profile in share mode, else
                            // from the listener's profile, falling back to the active profile.
                            messageUtils.setChatType(ZKChat.ZKChatType.SMS);
                            ZKProfile profile;
                            if (mActionListener.isForShare()) {
                                profile = ZalteriaSDK.getProfileManager().getSimProfile();
                            } else {
                                profile = mActionListener.getProfile() != null ? mActionListener.getProfile() : ZalteriaSDK.getProfileManager().getActiveProfile();
                            }
                            messageUtils.setSenderAlias(profile.getProfileNumber());
                            messageUtils.sendMessage();
                            // This clears the chat editor, not the SMS editor; the SMS editor's
                            // own send path clears that one.
                            mTextMessageEditor.setText("");
                            doActionAfterSend(mZkChat.getId());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The unsent text is put back so it is not lost.
                                mSmsTextEditor.setText(message);
                                // When the activity is closing, the failed text is stored as the
                                // chat's draft instead of showing a dialog.
                                if (mActivity.isFinishing()) {
                                    ZalteriaPreferenceUtil.getInstance().setStringValue(mZkChat.getChatId(), message);
                                } else {
                                    DialogUtil.showAlert(mActivity, Utility.getStringResource(R.string.APP_name),
                                            errorMessage, Utility.getStringResource(R.string.COMMON_ok), null, null, null);
                                }
                            }
                        });
                    }
                });
            } else {
                // Instant messages are sent right away, without a balance check.
                messageUtils.setChatType(ZKChat.ZKChatType.IM);
                messageUtils.sendMessage();
                mTextMessageEditor.setText("");
                doActionAfterSend(mZkChat.getId());
            }
            return true;
        }
        return false;
    }

    public void setOnTextEditorTouchChange(OnTextEditorTouchChange listener) {
        mOnTextEditorTouchChange = listener;
    }

    /**
     * Null-safe, and stops only when a recording is in progress.
     */
    public void stopRecording() {
        if (mAudioRecordManager != null) {
            if (mAudioRecordManager.isRecording()) {
                mAudioRecordManager.stopRecording();
            }
        }
    }

    public void updateAudioTab() {
        updateTab(TAB_SOUND);
    }

    public void updateDefaultTab() {
        updateTab(TAB_TEXT);
    }

    /**
     * Called when the editor is clicked, before the keypad is opened with a delay.
     */
    public interface OnTextEditorTouchChange {
        void editorOnTouch();
    }

    /**
     * Host contract: it supplies participants, the sender profile and the share flag, and decides
     * whether sending and attachment tabs are allowed.
     */
    public interface ViewActionListener {

        /**
         * Gates the send button and every tab other than text.
         */
        boolean canEnableSendButton();

        /**
         * Called after send, post and cancel actions.
         */
        void checkAndClose();

        /**
         * Used for new messages and passed to each attachment screen.
         */
        ArrayList<ZKParticipant> getParticipants();

        /**
         * SMS sender profile; may be null, in which case the active profile is used.
         */
        ZKProfile getProfile();

        boolean isForShare();

        /**
         * Called after an attachment tab passes its permission check.
         */
        void moveToListFocus();

        void updateListOnResume();
    }

}
