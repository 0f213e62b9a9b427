/*
 * Drives a phone-call screen by showing and hiding view groups from a root layout and passing
 * every user action to an OnCallStateChange listener. Telephony intents enter through
 * handleTelephonyEvent, which reads the event type and media state and then moves the screen into
 * in-call, hold or status layouts or notifies the listener. The public setMode methods each set
 * one layout (incoming, outgoing, connecting, in-call, redial); the hidden keypad is opened from
 * the option pad. Clicks are routed by integer view tags through onClick and onZarkKeyclick, and
 * call options act only once isCallConnected is set. Hold state is read from ZalteriaCallManager,
 * while mute, audio route, DTMF digits and connection flags are kept in this controller.
 */
package com.belbelio.android.ui.view;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.interfaces.ZalteriaClickTagInterface;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaAudioManager;
import com.belbelio.android.widget.ZalteriaAutoResizeTextView;
import com.belbelio.android.widget.ZalteriaCallProgressView;
import com.belbelio.android.widget.ZalteriaKeypadButton;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.jaltebex.VykeApplication;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKSupportAudioState;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZKTelephonyHelper;
import com.zalteria.sdk.android.internal.innerapi.IATelephony;
import com.zalteria.sdk.android.internal.innerapi.IATelephonyHelper;

public class CallViewController implements View.OnClickListener, ZalteriaClickTagInterface,
        ZalteriaKeypadButton.OnZalteriaKeyPadClick {

    /**
     * Quick actions offered on a busy, missed or incoming call; onClick maps tags 29 to 33 onto
     * these values, in declared order, and passes them to doActionOnBusyCall.
     */
    public enum CallBusyAction {
        SEND_CALL_ME, SEND_CUSTOM_MSG, SEND_AUDIO, WILL_CALL_BACK, TEXT_PLEASE
    }

    private static final String TAG = "CallViewController";
    /**
     * When true, speaker, hold and click handling log extra debug lines.
     */
    private static final boolean DBG = true;
    private final boolean isCallRecording = false;
    private final ViewGroup mRedialView;
    private final ViewGroup mOptionPadView;
    private final ViewGroup mKnownCallHeader;
    private final ViewGroup mUnknownCallHeader;
    private final ViewGroup rlHoldAlert;
    private final ViewGroup mKeypadView;
    private final RelativeLayout mCallConnectingOverlay;
    private final ViewGroup mCustomLoaderView;
    private final ZalteriaCallProgressView mCustomLoader;
    private final ImageView mCallHoldButtonImage;
    private final ZalteriaTextView mCallHoldButtonText;
    private final ImageView mMuteImg;
    private final ImageView mSpeakerImg;
    private final Button btnHideKeypad;
    private final ZalteriaRoundImageView ivContactImage;
    private final ZalteriaAutoResizeTextView tvContactName;
    private final ZalteriaAutoResizeTextView tvdialpadNumber;
    private final ZalteriaAutoResizeTextView tvdialpadNumberTv;
    private final ZalteriaTextView tvStatus;
    private final ZalteriaTextView tvkeypadStatus;
    private final ZalteriaTextView mCallMeText;
    private final ZalteriaTextView mCustomText;
    private final ZalteriaTextView mRecordVoice;
    private final ImageView mLoadingImage;
    /**
     * Listener that receives every user action and call event; the constructor stores it and it is
     * never replaced.
     */
    private final OnCallStateChange mOnCallStateChange;
    /**
     * Status prefixes built once in the constructor as "<hold text> <dot> "; updateCallTime
     * appends the running duration to them.
     */
    private final String mOnLocalHoldString;
    private final String mOnRemoteHoldString;
    /**
     * Debug text view for call statistics; updateCallStatistics writes to it only when it is
     * non-null.
     */
    private ZalteriaTextView mModeTv;
    private final View viewEndCall;
    private final ZalteriaTextView mAnswerTextView;
    private final ImageView mAnswerImage;
    private final View viewAnswerCall;
    private final View btnDeclineCall;
    /**
     * Set by setModeIncomingCallView; updateIsCallStatus reads it to choose incoming rather than
     * outgoing status wording.
     */
    private boolean mIsIncomingCall = false;
    /**
     * True after setModeRedial and false after setModeIncomingCallView; it decides whether tag 25
     * redials or answers, and whether tag 30 also declines.
     */
    private boolean mIsRedialMode;
    private String mContactName, mContactNumber;
    /**
     * DTMF digits typed so far; updateDTMFValues appends to it and updateKeypadHeader uses whether
     * it is empty to pick the visible header.
     */
    private String mDTMFString = "";
    /**
     * Last audio route reported by a LocalAudioStateChanged event, starting at PHONE;
     * doSpeakerAction toggles against it and redial restores speaker from it.
     */
    private ZKSupportAudioState currentAudioState = ZKSupportAudioState.PHONE;
    /**
     * Local mute flag flipped by tag 17; it is the value sent to muteCall and used to draw the
     * mute button.
     */
    private boolean isCallMute = false;
    /**
     * Set by an ACTIVE media state or setCallConnected; option pad and keypad clicks are ignored
     * until it is true, except the speaker button.
     */
    private boolean isCallConnected = false;
    /**
     * Set when the user ends the call (tag 23) or a MadeGSMCall event arrives;
     * isCallEndedBeforeConnected reads it.
     */
    private boolean isCallEndedByUser = false;
    private boolean isKnownNumber = false;
    /**
     * Mirrors the last enableKeypad call; tag 19 opens the keypad only when it is true.
     */
    private boolean isKeypadEnable = false;

    /**
     * All view lookups must finish before initializeOptionPadView, initializeKeyPadView and
     * enableKeypad run, since those read the looked-up groups.
     */
    public CallViewController(View rootView, OnCallStateChange callStateChange) {
        mOnLocalHoldString = Utility.getStringResource(R.string.CALL_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " ";
        mOnRemoteHoldString = Utility.getStringResource(R.string.CALL_have_put_you_on_hold) + " " + Utility.getStringResource(R.string.CALL_dot_symbol) + " ";

        mOnCallStateChange = callStateChange;
        mRedialView = (ViewGroup) rootView.findViewById(R.id.incall_screen_busy_view);
        mOptionPadView = (ViewGroup) rootView.findViewById(R.id.incall_screen_optionpad_view);
        mKnownCallHeader = (ViewGroup) rootView.findViewById(R.id.incall_screen_callheader);
        mUnknownCallHeader = (ViewGroup) rootView.findViewById(R.id.incall_screen_keypadheader);
        rlHoldAlert = (ViewGroup) rootView.findViewById(R.id.rlHoldAlert);
        mKeypadView = (ViewGroup) rootView.findViewById(R.id.incall_screen_keypadpad_view);
        mCallConnectingOverlay = (RelativeLayout) rootView.findViewById(R.id.rl_call_connecting_overlay);

        // Fixed starting looks for the add and record option buttons: add is highlighted, record
        // gets a transparent background with its image shown.
        mOptionPadView.findViewById(R.id.call_option_pad_layout_add).setBackgroundResource(
                R.drawable.btn_call_keypad_selected_bg);
        mOptionPadView.findViewById(R.id.call_option_pad_layout_record).setBackgroundResource(R.color.transparent);
        mOptionPadView.findViewById(R.id.call_option_pad_layout_record_btn_image).setVisibility(View.VISIBLE);
        mCustomLoaderView = (ViewGroup) rootView.findViewById(R.id.incall_screen_customloader_view);
        mCustomLoader = (ZalteriaCallProgressView) mCustomLoaderView.findViewById(R.id.incall_screen_call_status);
        mCallHoldButtonImage = (ImageView) rootView.findViewById(R.id.call_hold_button_image);
        mCallHoldButtonText = (ZalteriaTextView) rootView.findViewById(R.id.call_hold_button_text);

        viewEndCall = rootView.findViewById(R.id.incall_screen_endCall_layout);
        viewAnswerCall = rootView.findViewById(R.id.incall_screen_answerCall_layout);
        mAnswerTextView = (ZalteriaTextView) rootView.findViewById(R.id.answer_text_view);
        mAnswerImage = (ImageView) rootView.findViewById(R.id.answer_call_image);
        mMuteImg = (ImageView) rootView.findViewById(R.id.mute_icon);
        // Mute and speaker icons start tinted with the normal icon color; setMuteButtonState and
        // updateCurrentAudioState recolor them later.
        mMuteImg.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.icon_mute, Utility.getColorResource(R.color
                .calling_icon_normal_color)));

        mSpeakerImg = (ImageView) rootView.findViewById(R.id.speaker_icon_img);
        mSpeakerImg.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.icon_speaker, Utility.getColorResource(R.color
                .calling_icon_normal_color)));
        btnDeclineCall = rootView.findViewById(R.id.incall_screen_declineCall_layout);
        btnHideKeypad = (Button) rootView.findViewById(R.id.btnHideKeypad);

        // tags: 23 end call, 25 answer call, 26 decline call, 24 hide keypad
        setOnClickLisenerForView(23, viewEndCall);
        // Tag 25 is shared by answer and redial; onClick tells them apart with mIsRedialMode.
        setOnClickLisenerForView(25, viewAnswerCall);
        setOnClickLisenerForView(26, btnDeclineCall);
        setOnClickLisenerForView(24, btnHideKeypad);

        ivContactImage = (ZalteriaRoundImageView) rootView.findViewById(R.id.call_header_ContactImage);
        tvContactName = (ZalteriaAutoResizeTextView) rootView.findViewById(R.id.call_header_ContactNametv);
        tvdialpadNumber = (ZalteriaAutoResizeTextView) rootView.findViewById(R.id.call_keypad_dialnumbertv);
        tvdialpadNumberTv = (ZalteriaAutoResizeTextView) rootView.findViewById(R.id.call_keypad_dial_number_tv);
        tvStatus = (ZalteriaTextView) rootView.findViewById(R.id.call_header_callduration_tv);
        tvkeypadStatus = (ZalteriaTextView) rootView.findViewById(R.id.call_keypad_callduration_tv);

        mCallMeText = (ZalteriaTextView) rootView.findViewById(R.id.call_me_text);
        mCustomText = (ZalteriaTextView) rootView.findViewById(R.id.custom_msg_text);
        mRecordVoice = (ZalteriaTextView) rootView.findViewById(R.id.record_voice_message);
        mLoadingImage = (ImageView) rootView.findViewById(R.id.loading_image);

        initializeOptionPadView();
        initializeKeyPadView();
        // The keypad starts disabled, so tag 19 does nothing until enableKeypad(true) is called.
        enableKeypad(false);
    }

    /**
     * With a Bluetooth headset connected, the listener receives the current route so it can offer
     * a choice; otherwise the speaker is toggled. Example: state PHONE gives
     * setSpeakerEnabled(true), state SPEAKER gives false. The icon changes only when a
     * LocalAudioStateChanged event updates currentAudioState.
     */
    private void doSpeakerAction() {

        if (DBG) {
            ZVLog.d(TAG, "UI - doSpeakerAction isBluetoothScoOn " + ZalteriaAudioManager.getInstance()
                    .isBluetoothScoOn());
            ZVLog.d(TAG, "UI - doSpeakerAction isSpeakerphoneOn " + ZalteriaAudioManager.getInstance()
                    .isSpeakerphoneOn());
            ZVLog.d(TAG, "UI - doSpeakerAction hasEarpiece " + ZalteriaAudioManager.getInstance()
                    .hasEarpiece(VykeApplication.getApplication()));
            ZVLog.d(TAG, "UI - doSpeakerAction isWiredHeadsetOn " + ZalteriaAudioManager.getInstance()
                    .isWiredHeadsetOn());

        }
        if (ZalteriaAudioManager.getInstance().hasBluetoothHeadSetConnected()) {
            mOnCallStateChange.openSpeakerView(currentAudioState);
        } else {
            mOnCallStateChange.setSpeakerEnabled(currentAudioState != ZKSupportAudioState.SPEAKER);
        }
    }

    /**
     * Sets the drawable bounds to its intrinsic size so it can be drawn where bounds are not set
     * automatically.
     */
    private Drawable getDrawableUsingId(int drawableId) {
        Drawable d = Utility.getResource().getDrawable(drawableId);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }

    /**
     * Returns true when the contact matching mContactNumber has more than one phone row. It finds
     * the contact through PhoneLookup, takes the _ID of the first match, then counts Phone rows
     * whose CONTACT_ID equals it. Example: a contact with mobile and work numbers gives a count of
     * 2, so true. Without contacts read permission, with no match or with a null cursor it returns
     * false.
     */
    private boolean hasMoreNumber() {
        if (!PermissionUtil.hasContactsReadPermission(VykeApplication.getApplication())) {
            return false;
        }

        String[] projection = new String[]{
                Contacts.DISPLAY_NAME,
                Contacts._ID,
        };

        String selection = null;

        String[] selectionArgs = null;

        String sortOrder = null;
        boolean hasMoreNumber = false;
        // The number is URI-encoded so characters such as '+' or '#' survive as one path segment
        // of the filter URI.
        Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mContactNumber));

        if (null != contactUri) {
            Cursor c = VykeApplication.getApplication().getContentResolver()
                    .query(contactUri, projection, selection, selectionArgs, sortOrder);

            if (null != c) {
                if (c.moveToFirst()) {
                    // Only the first matching contact is checked even if several contacts share
                    // this number.
                    long contactId = Long.parseLong(c.getString(c.getColumnIndex(Contacts._ID)));
                    String[] filter = new String[]{
                            Phone._ID,
                            Phone.NUMBER,
                            Phone.TYPE,
                            Phone.NORMALIZED_NUMBER
                    };
                    Cursor phones = VykeApplication.getApplication().getContentResolver()
                            .query(Phone.CONTENT_URI, filter,
                                    Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)},
                                    null);
                    if (null != phones) {
                        // A count of exactly 1 means the single number is already implied by the
                        // name, so it stays false.
                        if (phones.getCount() > 1) {
                            hasMoreNumber = true;
                        }
                        // Both cursors are closed on every path that opened them; phones is closed
                        // before c.
                        phones.close();
                    }
                }
                c.close();
            }
        }
        return hasMoreNumber;
    }

    /**
     * Wires keypad buttons 0 to 9 through setOnClickLisenerForButton so each also has a
     * ZalteriaKeypadButton, while star and hash get a plain click tag only.
     */
    private void initializeKeyPadView() {
        // tags 0-9 are the digits, 10 is star and 11 is hash
        setOnClickLisenerForButton(0,
                R.id.dialpad_keyboard_digit_zero, mKeypadView, R.id.callBtnZero);
        setOnClickLisenerForButton(1, R.id.dialpad_keyboard_digit_one,
                mKeypadView, R.id.callBtnOne);
        setOnClickLisenerForButton(2,
                R.id.dialpad_keyboard_digit_two, mKeypadView, R.id.callBtnTwo);
        setOnClickLisenerForButton(3,
                R.id.dialpad_keyboard_digit_three, mKeypadView, R.id.callBtnThree);
        setOnClickLisenerForButton(4,
                R.id.dialpad_keyboard_digit_four, mKeypadView, R.id.callBtnFour);
        setOnClickLisenerForButton(5,
                R.id.dialpad_keyboard_digit_five, mKeypadView, R.id.callBtnFive);
        setOnClickLisenerForButton(6, R.id.dialpad_keyboard_digit_six,
                mKeypadView, R.id.callBtnSix);
        setOnClickLisenerForButton(7,
                R.id.dialpad_keyboard_digit_seven, mKeypadView, R.id.callBtnSeven);
        setOnClickLisenerForButton(8,
                R.id.dialpad_keyboard_digit_eight, mKeypadView, R.id.callBtnEight);
        setOnClickLisenerForButton(9,
                R.id.dialpad_keyboard_digit_nine, mKeypadView, R.id.callBtnNine);

        setOnClickLisenerForView(10,
                R.id.dialpad_keyboard_star, mKeypadView);
        setOnClickLisenerForView(11,
                R.id.dialpad_keyboard_hash, mKeypadView);

        // Star and hash images are tinted with the same digit color as the number keys.
        ImageView simpleCall = (ImageView) mKeypadView.findViewById(R.id.dialpad_keyboard_star_tv);
        simpleCall.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.asterisk_keypad, Utility.getColorResource(R
                .color.dialpad_keyboard_digit_color)));

        simpleCall = (ImageView) mKeypadView.findViewById(R.id.dialpad_keyboard_hash_tv);
        simpleCall.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.dial_pad_key_hash, Utility.getColorResource(R
                .color.dialpad_keyboard_digit_color)));

        View digitZero = mKeypadView
                .findViewById(R.id.dialpad_keyboard_digit_zero);
        // A long press on zero sends '0' straight through sendDtmfChar, without the connected
        // check that onClick applies; returning true consumes the event so no click follows.
        digitZero.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                sendDtmfChar('0');
                return true;
            }
        });
    }

    private void initializeOptionPadView() {
        // tags: 17 mute, 18 speaker, 19 keypad, 20 record, 21 hold
        setOnClickLisenerForView(17, R.id.call_option_pad_layout_mute,
                mOptionPadView);
        setOnClickLisenerForView(18,
                R.id.call_option_pad_layout_speaker, mOptionPadView);
        setOnClickLisenerForView(19, R.id.call_option_pad_layout_keypad,
                mOptionPadView);
        setOnClickLisenerForView(20,
                R.id.call_option_pad_layout_record, mOptionPadView);
        setOnClickLisenerForView(21, R.id.call_option_pad_layout_hold,
                mOptionPadView);
    }

    /**
     * Empty or null both count as no digits entered.
     */
    private boolean isDTMFNumberEntered() {
        return !(TextUtils.isEmpty(mDTMFString));
    }

    /**
     * Thin wrapper that sends one key through updateDTMFValues.
     */
    private void sendDtmfChar(char pressedKey) {
        updateDTMFValues(pressedKey);
    }

    /**
     * Muted gives the selected background and selected-color icon; unmuted gives the normal ones.
     * The final setImageDrawable decides which icon is shown.
     */
    private void setMuteButtonState(boolean isMuted, int buttonId) {
        Drawable mute = null;
        if (isMuted) {
            mOptionPadView.findViewById(buttonId).setBackgroundResource(
                    R.drawable.btn_call_mute_selected_bg);
            mute = ThemeUtil.convertThemeDrawable(R.drawable.icon_mute, Utility.getColorResource(R.color
                    .calling_icon_selected_color));
            mMuteImg.setImageResource(R.drawable.icon_mute_selected);
        } else {
            mute = ThemeUtil.convertThemeDrawable(R.drawable.icon_mute, Utility.getColorResource(R.color
                    .calling_icon_normal_color));
            mOptionPadView.findViewById(buttonId).setBackgroundResource(
                    R.drawable.btn_call_mute_bg);
            mMuteImg.setImageResource(R.drawable.icon_mute);
        }
        mMuteImg.setImageDrawable(mute);
    }

    /**
     * Tags the button for onClick and links its ZalteriaKeypadButton to it, so presses on that button
     * also reach onZarkKeyclick.
     */
    private void setOnClickLisenerForButton(int keyCode, int id, View rootView, int zalteriaKeypadId) {
        // The tag is stored as a boxed Integer; onClick and onZarkKeyclick unbox it to choose the
        // action.
        View buttonView = rootView.findViewById(id);
        buttonView.setTag(keyCode);
        buttonView.setOnClickListener(this);
        ZalteriaKeypadButton keypadButton = (ZalteriaKeypadButton) rootView.findViewById(zalteriaKeypadId);
        keypadButton.setParentView(buttonView, this);
    }

    /**
     * Finds the child by id under rootView, then tags it and registers this controller for its
     * clicks.
     */
    private void setOnClickLisenerForView(int keyCode, int id, View rootView) {
        rootView.findViewById(id).setTag(keyCode);
        rootView.findViewById(id).setOnClickListener(this);
    }

    /**
     * Same as the id-based overload, for a view already in hand; setModeRedial and
     * setModeIncomingCallView call it again to retag the quick-action texts.
     */
    private void setOnClickLisenerForView(int keyCode, View view) {
        view.setTag(keyCode);
        view.setOnClickListener(this);
    }

    /**
     * Selected gives the option-pad highlight background, otherwise the plain dialpad background.
     */
    private void setOptionPadButtonState(boolean isSelected, int buttonId) {
        if (isSelected) {
            mOptionPadView.findViewById(buttonId).setBackgroundResource(
                    R.drawable.btn_call_option_pad_selected_bg);
        } else {
            mOptionPadView.findViewById(buttonId).setBackgroundResource(R.drawable.btn_dialpad_bg);
        }
    }

    /**
     * updateHeader runs before updateKeypadHeader so the keypad's choice of header, based on typed
     * digits, wins. The end-call button gets a solid tomato background here, and setModeInCall
     * restores the normal one.
     */
    private void showKeypad() {
        updateHeader();
        updateKeypadHeader();
        mCallConnectingOverlay.setVisibility(View.GONE);
        btnHideKeypad.setVisibility(View.VISIBLE);
        viewEndCall.setVisibility(View.VISIBLE);
        mKeypadView.setVisibility(View.VISIBLE);
        viewEndCall.setBackgroundResource(R.color.tomato);
        btnDeclineCall.setVisibility(View.GONE);
        viewAnswerCall.setVisibility(View.GONE);
        mOptionPadView.setVisibility(View.GONE);
        mRedialView.setVisibility(View.GONE);
        // Reapplies hold colors because updateHeader and the keypad views may have changed which
        // texts are visible.
        updateHoldView();
    }

    /**
     * Reads six statistics from the intent and writes them as a multi-line block, for example
     * "Mode: a/b \nJitter: ..\nRTT: ..\nLoss: ..\nPkt: ..". Each branch of an InCall event and
     * each CallStatistics event calls it.
     */
    private void updateCallStatistics(Intent intent) {
        String usedmode = IATelephonyHelper.getCallStatisticsValue(intent, IATelephony.CallStatistics.USED_MODE);
        String wantedmode = IATelephonyHelper
                .getCallStatisticsValue(intent, IATelephony.CallStatistics.WANTED_MODE);
        String jitter = IATelephonyHelper.getCallStatisticsValue(intent, IATelephony.CallStatistics.JITTER);
        String packets = IATelephonyHelper
                .getCallStatisticsValue(intent, IATelephony.CallStatistics.PACKETS);
        String rrt = IATelephonyHelper.getCallStatisticsValue(intent, IATelephony.CallStatistics.RTT);
        String loss = IATelephonyHelper.getCallStatisticsValue(intent, IATelephony.CallStatistics.LOSS);
        if (mModeTv != null) {
            String mode =
                    "Mode: " + usedmode + "/" + wantedmode + " \nJitter: " + jitter + "\nRTT: " + rrt + "\nLoss: " + loss + "\nPkt: " + packets;
            mModeTv.setText(mode);
        }
    }

    /**
     * The second number line is cleared and hidden first, so it shows only when a known contact
     * has more than one number.
     */
    private void updateContactName() {
        tvdialpadNumberTv.setText("");
        tvdialpadNumberTv.setVisibility(View.GONE);

        if (isKnownNumber) {
            tvContactName.setText(mContactName);
            if (hasMoreNumber()) {
                tvdialpadNumberTv.setText(mContactNumber);
                tvdialpadNumberTv.setVisibility(View.VISIBLE);
            }
        } else {
            // For an unknown caller the number goes into the keypad-header text, which is the same
            // view that later shows typed DTMF digits.
            tvdialpadNumber.setText(mContactNumber);
        }
    }

    /**
     * The listener gets the key before the local string grows. Example: pressing 1 then 2 shows
     * "12" and switches to the keypad header, because the string is no longer empty.
     */
    private void updateDTMFValues(char pressedKey) {
        mOnCallStateChange.keyPadPressed(pressedKey);
        mDTMFString += pressedKey;
        tvdialpadNumber.setText(mDTMFString);
        updateKeypadHeader();
    }

    /**
     * A null or empty contact name counts as unknown; isKnownNumber is recomputed here on every
     * call and then read by updateContactName.
     */
    private void updateHeader() {
        if (TextUtils.isEmpty(mContactName)) {
            isKnownNumber = false;
            mKnownCallHeader.setVisibility(View.INVISIBLE);
            mUnknownCallHeader.setVisibility(View.VISIBLE);
        } else {
            isKnownNumber = true;
            mKnownCallHeader.setVisibility(View.VISIBLE);
            mUnknownCallHeader.setVisibility(View.INVISIBLE);
        }

        updateContactName();
    }

    /**
     * Local hold is checked before remote hold, so a call held on both sides is drawn as locally
     * held. The hold alert is always hidden here.
     */
    private void updateHoldView() {
        if (DBG) {
            ZVLog.d(TAG, "updateHoldView local " + ZalteriaCallManager.getInstance().isCallLocalHold());
            ZVLog.d(TAG, "updateHoldView isCallRemoteHold " + ZalteriaCallManager.getInstance().isCallRemoteHold());
        }
        rlHoldAlert.setVisibility(View.GONE);
        if (ZalteriaCallManager.getInstance().isCallLocalHold()) {

            Drawable hold = ThemeUtil.convertThemeDrawable(R.drawable.icon_hold, Utility.getColorResource(R.color.calling_icon_selected_color));
            mCallHoldButtonImage.setImageDrawable(hold);
            mCallHoldButtonText.setTextColor(Utility.getColorResource(R.color.white));

            mOptionPadView
                    .findViewById(R.id.call_option_pad_layout_hold)
                    .setBackgroundResource(R.drawable.btn_call_option_pad_selected_bg);

        } else if (ZalteriaCallManager.getInstance().isCallRemoteHold()) {

            mOptionPadView
                    .findViewById(R.id.call_option_pad_layout_hold)
                    .setBackgroundResource(R.drawable.btn_call_option_pad_selected_bg);
            tvContactName.setTextColor(Utility.getColorResource(R.color.call_header_hide_color));
            tvStatus.setTextColor(Utility.getColorResource(R.color.call_header_hide_color));
            tvdialpadNumber.setTextColor(Utility.getColorResource(R.color.call_header_hide_color));
            tvdialpadNumberTv.setTextColor(Utility.getColorResource(R.color.call_header_hide_color));
            tvkeypadStatus.setTextColor(Utility.getColorResource(R.color.call_header_hide_color));

            ivContactImage.drawOverlay(true);
            mCallHoldButtonImage.setImageDrawable(Utility.getResource().getDrawable(R.drawable.icon_hold_black));
            mCallHoldButtonText.setTextColor(Utility.getColorResource(R.color.dark_bg_color));

        } else {
            tvContactName.setTextColor(Utility.getColorResource(R.color.text_color));
            tvStatus.setTextColor(Utility.getColorResource(R.color.text_color));

            tvdialpadNumber.setTextColor(Utility.getColorResource(R.color.text_color));
            tvdialpadNumberTv.setTextColor(Utility.getColorResource(R.color.text_color));
            tvkeypadStatus.setTextColor(Utility.getColorResource(R.color.text_color));


            Drawable hold = ThemeUtil.convertThemeDrawable(R.drawable.icon_hold, Utility.getColorResource(R.color.calling_icon_normal_color));
            mCallHoldButtonImage.setImageDrawable(hold);
            mOptionPadView
                    .findViewById(R.id.call_option_pad_layout_hold)
                    .setBackgroundResource(R.drawable.btn_dialpad_bg);
            ivContactImage.drawOverlay(false);

        }
    }

    /**
     * While any DTMF digit has been typed the number header stays visible, since tvdialpadNumber
     * now holds those digits; otherwise the contact header is shown.
     */
    private void updateKeypadHeader() {
        if (isDTMFNumberEntered()) {
            mUnknownCallHeader.setVisibility(View.VISIBLE);
            mKnownCallHeader.setVisibility(View.INVISIBLE);
        } else {
            mUnknownCallHeader.setVisibility(View.INVISIBLE);
            mKnownCallHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The call is already up when the screen opens, so the option pad acts on it at once.
     */
    public void setCallConnected() {
        isCallConnected = true;
    }

    /**
     * Enabled shows the keypad button with its normal background, hide-keypad icon and white
     * label; disabled clears the background and grays the icon and label. The flag is what onClick
     * checks for tag 19.
     */
    public void enableKeypad(boolean enabled) {
        isKeypadEnable = enabled;
        TextView tv = (TextView) mOptionPadView.findViewById(R.id.tvCallKeyPad);
        ImageView imageView = (ImageView) mOptionPadView.findViewById(R.id.key_pad_button);
        if (enabled) {
            mOptionPadView
                    .findViewById(R.id.call_option_pad_layout_keypad)
                    .setBackgroundResource(R.drawable.btn_call_keypad_bg);
            imageView.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.icon_keypad_hide, Utility.getColorResource(R.color
                    .calling_icon_normal_color)));
            tv.setTextColor(Utility.getColorResource(R.color.white));
        } else {
            mOptionPadView.findViewById(R.id.call_option_pad_layout_keypad)
                    .setBackgroundColor(Color.parseColor("#00000000"));
            imageView.setImageResource(R.drawable.icon_keypad_disabled);
            tv.setTextColor(Utility.getColorResource(R.color.call_header_hide_color));
        }
    }

    /**
     * Entry point for telephony intents; the event type picks the branch and unknown types are
     * ignored.
     */
    public void handleTelephonyEvent(Intent intent) {

        ZKTelephony.TelephonyEventType event = ZKTelephonyHelper.getEventType(intent);
        ZVLog.d(TAG, "Call handling : " + event);

        switch (event) {
            case StartCalling: {
                ZVLog.d(TAG, "StartCalling : ");
                // Rewrites the status line to the connecting or "calling" text for the current
                // direction and profile name.
                updateIsCallStatus();
                break;
            }

            case StartRinging: {
                setCallStatus(Utility.getStringResource(R.string.CALL_ringing_status));
                break;
            }

            case InCall: {

                // The media state is a second level of choice inside InCall; every branch
                // refreshes call statistics.
                ZKTelephony.MediaState mediastate = ZKTelephonyHelper.getMediaState(intent);
                switch (mediastate) {
                    case ACTIVE: {
                        // Marked connected before the listener is told, so option clicks handled
                        // afterwards already act on the call.
                        isCallConnected = true;
                        mOnCallStateChange.callConnected();
                        // If the other side has the call on hold, only the hold look is refreshed
                        // and the layout is left unchanged; otherwise the screen moves to the
                        // in-call layout.
                        if (ZalteriaCallManager.getInstance().isCallRemoteHold()) {
                            updateHoldView();
                        } else {
                            setModeInCall();
                        }
                        updateCallStatistics(intent);
                        break;
                    }

                    case REMOTE_HOLD: {
                        updateHoldView();
                        updateCallStatistics(intent);
                        break;
                    }

                    case LOCAL_HOLD: {
                        updateHoldView();
                        updateCallStatistics(intent);
                        break;
                    }
                    default: {
                        updateCallStatistics(intent);
                        break;
                    }
                }
                break;
            }

            case UserIsBusy:
                mOnCallStateChange.userBusy(intent);
                break;

            case MadeGSMCall: {
                // Treated like the user ending the call, so isCallEndedBeforeConnected returns
                // false for it.
                isCallEndedByUser = true;
                mOnCallStateChange.endCall();
                break;
            }

            case TelephonyError:
            // A telephony error and a normal end take the same path to the listener.
            case CallEnded: {
                mOnCallStateChange.callEnded();
                break;
            }

            case PaymentRequired: {
                // Both the loader and its container are hidden before the listener handles
                // payment.
                mCustomLoader.setVisibility(View.GONE);
                mCustomLoaderView.setVisibility(View.GONE);
                mOnCallStateChange.paymentRequired();
                break;
            }

            case LocalAudioStateChanged: {
                // Stores the new route and redraws the speaker button to match it.
                ZKSupportAudioState localAudioState = ZKTelephonyHelper.getLocalAudioState(intent);
                updateCurrentAudioState(localAudioState);
                break;
            }
            case CallStatistics: {
                updateCallStatistics(intent);
                break;
            }

            default:
                break;

        }
    }

    /**
     * True only when the call was neither connected nor ended by the user, for example when the
     * far side never answered. Declining an incoming call does not set isCallEndedByUser.
     */
    public boolean isCallEndedBeforeConnected() {
        return !isCallEndedByUser && !isCallConnected;
    }

    /**
     * Two passes over the tag: the first handles call control and quick actions at any time; the
     * second handles call options and keypad digits only while connected and not on remote hold.
     * Tags 10 and 11 are set on star and hash, but the second pass maps them to the hash and star
     * strings respectively.
     */
    @Override
    public void onClick(View v) {
        if (DBG) {
            ZVLog.d(TAG, "onClick - tag: " + v.getTag());
        }

        int tag;
        try {
            // A view with no tag unboxes null, which throws NullPointerException; the click is
            // logged and dropped.
            tag = (Integer) v.getTag();
        } catch (NullPointerException nExp) {
            ZVLog.e(TAG, "onClick error: " + nExp);
            return;
        }

        switch (tag) {

            case 23: // end call
                isCallEndedByUser = true;
                mOnCallStateChange.endCall();
                break;

            case 24: // hide keypad
                setModeInCall();
                break;

            case 25: // answer call / redial
                if (mIsRedialMode) {
                    // Redialing reapplies speaker if the last known route was SPEAKER, so the new
                    // call starts on the same output.
                    if (currentAudioState == ZKSupportAudioState.SPEAKER) {
                        mOnCallStateChange.setSpeakerEnabled(true);
                    }
                    mOnCallStateChange.redial();
                } else if (mOnCallStateChange.answerCall()) {
                    setModeCallConnecting();
                }
                break;

            case 26: // decline call
                mOnCallStateChange.declineCall();
                break;

            // Tags 29 to 31 are assigned to the quick-action texts only by setModeRedial when the
            // call was missed.
            case 29:
                mOnCallStateChange.doActionOnBusyCall(CallBusyAction.SEND_CALL_ME);
                break;

            // Tag 30 is set on different texts by the redial and incoming layouts; outside redial
            // mode it also declines the ringing call.
            case 30:
                mOnCallStateChange.doActionOnBusyCall(CallBusyAction.SEND_CUSTOM_MSG);
                if (!mIsRedialMode) {
                    mOnCallStateChange.declineCall();
                }
                break;

            case 31:
                mOnCallStateChange.doActionOnBusyCall(CallBusyAction.SEND_AUDIO);
                break;

            // Tags 32 and 33 are assigned only in the incoming layout, so these actions always
            // decline the call as well.
            case 32:
                mOnCallStateChange.doActionOnBusyCall(CallBusyAction.WILL_CALL_BACK);
                mOnCallStateChange.declineCall();
                break;

            case 33:
                mOnCallStateChange.doActionOnBusyCall(CallBusyAction.TEXT_PLEASE);
                mOnCallStateChange.declineCall();
                break;
        }

        // Call options only work on a connected call that is not on remote hold
        if (!ZalteriaCallManager.getInstance().isCallRemoteHold() && isCallConnected) {

            switch (tag) {
                case 17: // mute
                    // Mute is a local toggle: the new value goes to the listener and is drawn on
                    // the button at once.
                    isCallMute = !isCallMute;
                    mOnCallStateChange.muteCall(isCallMute);
                    setMuteButtonState(isCallMute, R.id.call_option_pad_layout_mute);
                    break;
                case 21: // hold
                    // The requested hold state is the opposite of the manager's current local
                    // hold; updateHoldView then repaints from the manager's state.
                    boolean isCallLocalOnHold = !(ZalteriaCallManager.getInstance().isCallLocalHold());
                    mOnCallStateChange.holdCall(isCallLocalOnHold);
                    setOptionPadButtonState(isCallLocalOnHold, R.id.call_option_pad_layout_hold);
                    updateHoldView();
                    break;
                case 18: // speaker
                    doSpeakerAction();
                    break;
                case 19: // keypad
                    if (isKeypadEnable) {
                        showKeypad();
                    }
                    break;
                // Digit strings come from resources; setClickedDigit sends only their first
                // character.
                case 1:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_one);
                    break;
                case 2:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_two);
                    break;
                case 3:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_three);
                    break;
                case 4:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_four);
                    break;
                case 5:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_five);
                    break;
                case 6:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_six);
                    break;
                case 7:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_seven);
                    break;
                case 8:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_eight);
                    break;
                case 9:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_nine);
                    break;
                case 0:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_zero);
                    break;
                case 11:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_hash);
                    break;
                case 10:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_star);
                    break;
            }

        } else {
            // Speaker still toggles while connecting or on remote hold, since it is the one option
            // handled outside the connected check.
            if (tag == 18) {
                doSpeakerAction();
            }
        }
    }

    /**
     * Called by ZalteriaKeypadButton views linked in setOnClickLisenerForButton. Only digits 0 to
     * 9 are handled, only when isClick is true, and with no connected or hold check, unlike the
     * second pass of onClick.
     */
    @Override
    public void onZarkKeyclick(View v, boolean isClick) {
        int tag;
        try {
            // The tag comes from the parent view set by setParentView; a missing tag is ignored
            // without logging.
            tag = (Integer) v.getTag();
        } catch (NullPointerException exp) {
            return;
        }

        if (isClick) {
            switch (tag) {
                case 0:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_zero);
                    break;
                case 1:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_one);
                    break;
                case 2:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_two);
                    break;
                case 3:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_three);
                    break;
                case 4:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_four);
                    break;
                case 5:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_five);
                    break;
                case 6:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_six);
                    break;
                case 7:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_seven);
                    break;
                case 8:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_eight);
                    break;
                case 9:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_nine);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Long presses from keypad buttons are ignored here; zero's long press has its own listener.
     */
    @Override
    public void onZalteriaLongClick(View v) {
    }

    /**
     * Writes the same text to both the contact header and the keypad header, so status shows
     * whichever is visible.
     */
    protected void setCallStatus(String txt) {
        tvStatus.setText(txt);
        tvkeypadStatus.setText(txt);
    }

    /**
     * An empty string resource is skipped, so nothing is sent and the DTMF string does not change.
     */
    protected void setClickedDigit(int digitId) {
        String digit = Utility.getStringResource(digitId);
        if (!TextUtils.isEmpty(digit)) {
            updateDTMFValues(digit.charAt(0));
        }
    }

    /**
     * Name and number are stored before the header refresh because updateHeader and hasMoreNumber
     * read them. The photo loads only with both contacts and storage permission; with no contact
     * or no thumbnail, the current image is kept.
     */
    public void setContactDetails(String mobileNumber, String contactName) {
        this.mContactName = contactName;
        this.mContactNumber = mobileNumber;

        if (PermissionUtil.hasContactsReadPermission(VykeApplication.getApplication()) &&
                PermissionUtil.hasImageStoragePermission(VykeApplication.getApplication())) {
            ZKContact contact = Utility.getContactUsingNumber(mobileNumber);
            if (contact != null) {
                Bitmap thumbNail = Utility.getThumbnailUsingContact(contact);
                if (thumbNail != null) {
                    setContactImage(thumbNail);
                }
            }
        }
        updateHeader();
    }

    protected void setContactImage(Bitmap picture) {
        // Wraps the bitmap with the app resources so it is scaled for screen density.
        BitmapDrawable contactImage = new BitmapDrawable(Utility.getResource(), picture);
        ivContactImage.setImageDrawable(contactImage);
    }

    /**
     * Builds the in-call layout, then lays the connecting overlay on top and resets both status
     * texts to "00:00" until time updates arrive.
     */
    public void setModeCallConnecting() {
        setModeInCall();
        mCallConnectingOverlay.setVisibility(View.VISIBLE);
        tvStatus.setText("00:00");
        tvkeypadStatus.setText("00:00");
    }

    /**
     * Main connected layout: option pad and end-call button shown; keypad, redial panel, loaders,
     * answer, decline and hide-keypad hidden. Hold colors are applied last so they are not
     * overwritten.
     */
    public void setModeInCall() {
        updateHeader();
        mCallConnectingOverlay.setVisibility(View.GONE);
        mCustomLoader.setVisibility(View.GONE);
        mCustomLoaderView.setVisibility(View.GONE);
        mKeypadView.setVisibility(View.GONE);
        mRedialView.setVisibility(View.GONE);
        viewEndCall.setVisibility(View.VISIBLE);
        viewEndCall.setBackgroundResource(R.drawable.btn_endcall_bg);
        mOptionPadView.setVisibility(View.VISIBLE);
        btnDeclineCall.setVisibility(View.GONE);
        btnHideKeypad.setVisibility(View.GONE);
        viewAnswerCall.setVisibility(View.GONE);
        updateHoldView();
    }

    public void setModeIncomingCallView() {
        // Set before updateIsCallStatus so the status uses incoming wording.
        mIsIncomingCall = true;
        updateIsCallStatus();
        updateHeader();
        mCallConnectingOverlay.setVisibility(View.GONE);
        btnDeclineCall.setVisibility(View.VISIBLE);
        viewAnswerCall.setVisibility(View.VISIBLE);

        mAnswerImage.setImageResource(R.drawable.icon_answercall);
        mAnswerTextView.setText(Utility.getStringResource(R.string.CALL_answer_button));

        // Cleared so the shared answer button answers instead of redialing.
        mIsRedialMode = false;
        mCustomLoader.setVisibility(View.GONE);
        mCustomLoaderView.setVisibility(View.GONE);
        mOptionPadView.setVisibility(View.GONE);
        mKeypadView.setVisibility(View.GONE);
        // The busy panel is reused here as quick replies for the ringing call; end call is hidden
        // and decline is shown in its place.
        mRedialView.setVisibility(View.VISIBLE);
        btnHideKeypad.setVisibility(View.GONE);

        viewEndCall.setVisibility(View.GONE);

        mCallMeText.setText(Utility.getStringResource(R.string.CALL_decline_and_send_text1));
        mCustomText.setText(Utility.getStringResource(R.string.CALL_decline_and_send_text3));
        mRecordVoice.setText(Utility.getStringResource(R.string.CALL_busy_and_send_text2));

        // Retags the three shared texts for incoming use, replacing any tags from an earlier
        // redial layout.
        setOnClickLisenerForView(32, mCallMeText);
        setOnClickLisenerForView(33, mCustomText);
        setOnClickLisenerForView(30, mRecordVoice);

        updateHoldView();
    }

    /**
     * When isFreeCall is true the free call text is appended to the connecting status.
     */
    public void setModeOutgoingCallView(boolean isFreeCall) {
        // Builds the outgoing layout with the loader shown but its container hidden; the option
        // pad is shown while the call connects.
        updateHeader();
        if (!isFreeCall) {
            setCallStatus(Utility.getStringResource(R.string.CALL_progress_connecting));
        } else {
            setCallStatus(Utility.getStringResource(R.string.CALL_progress_connecting) + " " +
                    Utility.getStringResource(R.string.COMMON_free_call));
        }
        mLoadingImage.setVisibility(View.GONE);
        viewEndCall.setVisibility(View.VISIBLE);
        mCustomLoader.setVisibility(View.VISIBLE);
        mCustomLoaderView.setVisibility(View.GONE);
        viewEndCall.setBackgroundResource(R.drawable.btn_endcall_bg);
        mOptionPadView.setVisibility(View.VISIBLE);
        mKeypadView.setVisibility(View.GONE);
        mRedialView.setVisibility(View.GONE);
        btnDeclineCall.setVisibility(View.GONE);
        viewAnswerCall.setVisibility(View.GONE);
        btnHideKeypad.setVisibility(View.GONE);
        updateHoldView();
        // The header status is emptied after setCallStatus, so the connecting text remains only in
        // the keypad header.
        tvStatus.setText("");
    }

    /**
     * isBusy picks the busy or no-answer title; isMissedCall decides whether the quick-action
     * panel with tags 29 to 31 is shown. The shared answer button becomes redial and end call gets
     * a left-corner background to sit beside it.
     */
    public void setModeRedial(boolean isMissedCall, boolean isBusy) {
        updateHeader();
        if (isBusy) {
            setCallStatus(Utility.getStringResource(R.string.CALL_is_busy_title));
        } else {
            setCallStatus(Utility.getStringResource(R.string.CALL_no_answer_title));
        }

        mCallConnectingOverlay.setVisibility(View.GONE);
        btnDeclineCall.setVisibility(View.GONE);
        viewAnswerCall.setVisibility(View.VISIBLE);
        mAnswerTextView.setText(Utility.getStringResource(R.string.CALL_redial_button));
        mAnswerImage.setImageResource(R.drawable.icon_redial);

        mIsRedialMode = true;
        mCustomLoader.setVisibility(View.GONE);
        mCustomLoaderView.setVisibility(View.GONE);
        mOptionPadView.setVisibility(View.GONE);
        mKeypadView.setVisibility(View.GONE);
        btnHideKeypad.setVisibility(View.GONE);
        viewEndCall.setVisibility(View.VISIBLE);
        viewEndCall.setBackgroundResource(R.drawable.btn_endcall_bg_left_corner);

        if (isMissedCall) {
            mRedialView.setVisibility(View.VISIBLE);
            mCallMeText.setText(Utility.getStringResource(R.string.CALL_busy_and_send_text1));
            mCustomText.setText(Utility.getStringResource(R.string.CALL_busy_and_send_text2));
            mRecordVoice.setText(Utility.getStringResource(R.string.CALL_busy_and_send_text3));
            setOnClickLisenerForView(29, mCallMeText);
            setOnClickLisenerForView(30, mCustomText);
            setOnClickLisenerForView(31, mRecordVoice);
        } else {
            mRedialView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a hold prefix to the duration, checking local hold before remote hold. Example: with
     * local hold and "01:23" the status reads "<on hold> <dot> 01:23".
     */
    public void updateCallTime(String duration) {
        if (ZalteriaCallManager.getInstance().isCallLocalHold()) {
            setCallStatus(mOnLocalHoldString + duration);
        } else if (ZalteriaCallManager.getInstance().isCallRemoteHold()) {
            setCallStatus(mOnRemoteHoldString + duration);
        } else {
            setCallStatus(duration);
        }
    }

    /**
     * PHONE draws a normal speaker icon, SPEAKER a highlighted one, and any other route a
     * highlighted Bluetooth icon. The button background is highlighted for every route except
     * PHONE.
     */
    public void updateCurrentAudioState(ZKSupportAudioState localAudioState) {

        currentAudioState = localAudioState;
        Drawable speakerDrawable;
        if (currentAudioState == ZKSupportAudioState.PHONE) {
            speakerDrawable = ThemeUtil.convertThemeDrawable(R.drawable.icon_speaker, Utility.getColorResource(R.color.calling_icon_normal_color));
        } else if (currentAudioState == ZKSupportAudioState.SPEAKER) {
            speakerDrawable = ThemeUtil.convertThemeDrawable(R.drawable.icon_speaker, Utility.getColorResource(R.color.calling_icon_selected_color));
        } else {
            speakerDrawable = ThemeUtil.convertThemeDrawable(R.drawable.ic_bluetooth_audio, Utility.getColorResource(R.color.calling_icon_selected_color));
        }
        mSpeakerImg.setImageDrawable(speakerDrawable);

        setOptionPadButtonState(currentAudioState != ZKSupportAudioState.PHONE,
                R.id.call_option_pad_layout_speaker);

    }

    /**
     * Four cases: with a profile name, incoming reads "<is calling your>\n '<name>' <suffix>" and
     * outgoing reads "<calling from> \n '<name>' ..."; without one, incoming shows the "is
     * calling" status and outgoing keeps the connecting text.
     */
    public void updateIsCallStatus() {
        String txt = Utility.getStringResource(R.string.CALL_progress_connecting);
        if (!TextUtils.isEmpty(mOnCallStateChange.getProfileName())) {
            if (mIsIncomingCall) {
                txt = Utility.getStringResource(R.string.CALL_is_calling_your) + "\n '" + mOnCallStateChange.getProfileName() + "' " + Utility.getStringResource(R.string.CALL_profile_suffix);
            } else {
                txt = Utility.getStringResource(R.string.CALLING_From) + " \n '" + mOnCallStateChange.getProfileName() + "' ...";
            }
        } else {
            if (mIsIncomingCall) {
                txt = Utility.getStringResource(R.string.CALL_is_calling_status);
            }
        }
        ZVLog.d(TAG, "StartCalling : " + txt);
        setCallStatus(txt);
    }

    /**
     * Callbacks this controller uses to hand call actions and events to its owner; answerCall
     * returns whether the answer went ahead, and getProfileName feeds the status text.
     */
    public interface OnCallStateChange {
        void doActionOnBusyCall(CallBusyAction action);

        void callConnected();

        boolean answerCall();

        void endCall();

        void redial();

        void declineCall();

        void callEnded();

        void keyPadPressed(char pressedDigit);

        void muteCall(boolean isMuted);

        void holdCall(boolean isHold);

        void setSpeakerEnabled(boolean isEnabled);

        void openSpeakerView(ZKSupportAudioState currentAudioState);

        void userBusy(Intent intent);

        boolean isVirtualNumberCall();

        String getProfileName();

        void recordCall(boolean isStart);

        void paymentRequired();
    }


}
