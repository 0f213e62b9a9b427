/*
 * A registration screen where the user enters a one-time code sent by SMS, voice call or email,
 * and submits it to the account manager for validation. The launch arguments set the expected code
 * length. Up to six digits are typed into a PinView, and longer codes into a plain EditText. A
 * shared TextWatcher submits the code as soon as it reaches that length. Starting at attach, a
 * background thread counts down once per second and posts a UI update through a shared Handler.
 * When the count runs out, it shows the toolbar and enables a button that requests the code again
 * by voice or SMS. Each SDK callback clears the progress dialog, then shows an alert or closes the
 * host activity.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.RegistrationActivity;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.ErrorHandlerUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.PinView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.jaltebex.keys.KeyManager;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKReturnCode;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.model.Language;

import java.util.ArrayList;

public class ConfirmVerificationFragment extends BaseFragment {

    /**
     * Argument keys read in onCreate; the launching code must use the same keys.
     */
    public static final String USERNAME = "username";
    public static final String FULL_NUMBER = "full_number";
    public static final String ISO_CODE = "isoCode";
    public static final String ISD_CODE = "isdCode";
    public static final String VALIDATION_TYPE = "VALIDATION_TYPE";
    public static final String DIGITS_COUNT = "digits";

    /**
     * Shared by every instance; the timer thread posts through it so that view updates run on the
     * handler's looper, not on the timer thread.
     */
    private static final Handler myHandler = new Handler();

    private final ArrayList<Language> mSupportedLanguages = new ArrayList<Language>();
    private Language mSelectedLanguage;
    private EditText mEtVerificationCode;
    private ZalteriaTextView mTimerTv;
    private PinView pinView;


    /**
     * The remaining countdown seconds. The timer thread decrements it and the display runnable
     * reads it; onAttach and onDetach reset it.
     */
    private int timerCount = 31;

    /**
     * A counter for timer threads: each started thread keeps the value current at its start and
     * stops once a newer thread bumps it. It is volatile so that the running thread sees the bump.
     */
    private volatile int timerGeneration;

    private Button languageDialogPositiveBtn;

    private ZalteriaButton mVoiceValidationButton;
    /**
     * Set while a resend request is in flight so that repeated taps do not send more requests;
     * both RegistartionCallback outcomes clear it.
     */
    private boolean isSendingCode = false;

    private Toolbar toolbar;

    private String mobileNumber;
    private String countryCode;
    /**
     * Becomes true only when the countdown reaches zero and is never reset here; it is exposed
     * through getCanExit.
     */
    private boolean canExit = false;
    private String fullNumber;
    private String countryIsdCode;
    private String verificationType;

    /**
     * The expected code length. It picks the input widget (more than six means the EditText) and
     * the auto-submit length, and a successful resend can replace it.
     */
    private int digits;

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The timer starts in onAttach, before onCreateView assigns the views, so early ticks
            // are dropped here.
            if (mTimerTv == null || mVoiceValidationButton == null) return;
            // The thread decrements before posting, so a start value of 31 first shows 30 and
            // counts down to 1. At 0 the timeout branch runs instead.
            if (timerCount > 0) {
                String s = StringUtil.formatInt(
                        R.string.SMSCODE_timer_count_down_label, timerCount);
                mTimerTv.setText(s);
            } else {
                canExit = true;
                toolbar.setVisibility(View.VISIBLE);
                mTimerTv.setText(Utility.getStringResource(R.string.SMSCODE_timer_count_down_timeout));
                mVoiceValidationButton.setEnabled(true);
            }
        }
    };

    /**
     * Requests a new code. It shows a progress dialog, and RegistartionCallback dismisses it.
     */
    private void onClickVoiceValidation() {
        if (mActivity == null) return;
        if (isSendingCode) {
            return;
        }
        isSendingCode = true;
        ProgressBarUtil.showProgressDialog(mActivity);
        // The sender ID comes from the KeyManager string parsed as a long.
        String number = KeyManager.INSTANCE.getGoogleProjectNumber(0);
        long senderID = Long.parseLong(number);


        // The delivery channel is SMS when the SMS alternative is allowed, otherwise voice. The
        // current digits value is sent as the requested code length, and the language is fixed to
        // "en".
        String type = InnerAPI.getAccountManager().canShowSMSAlternative() ? "sms" : "voice";
        ZalteriaSDK.getAccountManager().makeCallToDeviceWithLanguageCode("en", type, senderID, digits, new RegistartionCallback(type));
    }

    /**
     * Shows the message on the UI thread through ErrorCallback; it does nothing once onDestroy has
     * cleared mActivity.
     */
    private void displayErrorMessage(String message) {
        if (mActivity == null) return;
        mActivity.runOnUiThread(new ErrorCallback(message));
    }

    public boolean getCanExit() {
        return canExit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setRetainInstance keeps this instance, with its digits, timer and flags, across
        // configuration changes.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        Bundle args = getArguments();
        // With no arguments, the strings stay null and digits stays 0. With arguments but no
        // digits entry, the length defaults to 4.
        if (args != null) {
            mobileNumber = args.getString(USERNAME);
            fullNumber = args.getString(FULL_NUMBER);
            countryCode = args.getString(ISO_CODE);
            countryIsdCode = args.getString(ISD_CODE);
            verificationType = args.getString(VALIDATION_TYPE);
            digits = args.getInt(DIGITS_COUNT, 4);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.registration_verification_code_screen, null);
        toolbar = rootView.findViewById(R.id.toolbar);

        rootView.findViewById(R.id.home_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any pending email or SMS code wait in the account manager before closing,
                // so the wait does not stay active after the user backs out.
                if (InnerAPI.getAccountManager().waitingForEmailOTP()) {
                    InnerAPI.getAccountManager().clearWaitingForEmailOTP();
                }
                if (InnerAPI.getAccountManager().waitingForSMSOTP()) {
                    InnerAPI.getAccountManager().clearWaitingForSMSOTP();
                }
                requireActivity().finish();

            }
        });

        pinView = rootView.findViewById(R.id.secondPinView);
        ZalteriaTextView tvTitle = rootView.findViewById(R.id.tvtitle_label);
        ZalteriaTextView tvDescription = rootView.findViewById(R.id.tv_description_label);
        pinView.setTextColor(mActivity.getResources().getColor(R.color.text_color));
        pinView.setLineColor(mActivity.getResources().getColor(R.color.list_divider_color));
        // The PinView gets one box per expected digit, for example four boxes when digits is 4.
        pinView.setItemCount(digits);
        pinView.setItemHeight(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_item_size));
        pinView.setItemWidth(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_item_size));
        pinView.setItemRadius(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_item_radius));
        pinView.setItemSpacing(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_item_spacing));
        pinView.setLineWidth((int) Utility.convertDpToPixel(0.5f));
        pinView.setAnimationEnable(true);// start animation when adding text
        pinView.setCursorVisible(true);
        pinView.setCursorWidth(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_cursor_width));
        pinView.setItemBackground(getResources().getDrawable(R.drawable.base_light_bg_rnd_corner));
        pinView.setHideLineWhenFilled(false);// keep the line visible when an item is filled

        mVoiceValidationButton = rootView.findViewById(R.id.btnVoiceValidation);

        ZalteriaColorButton buttonDrawable = new ZalteriaColorButton(mActivity,
                mActivity.getResources().getColor(R.color.color_button_color));
        Utility.setBackground(mVoiceValidationButton, buttonDrawable.getFlatDrawable());

        mEtVerificationCode = rootView.findViewById(R.id.etVerificationCode);
        // The resend button's label switches to the SMS wording when the SMS alternative is
        // allowed, matching the channel chosen in onClickVoiceValidation.
        if (InnerAPI.getAccountManager().canShowSMSAlternative()) {
            mVoiceValidationButton.setText(getString(R.string.EMAIL_VERIFICATION_sms_button));
        }
        // Email verification shows the masked email address plus a description; any other type
        // shows the phone number and hides the description.
        if ("email".equalsIgnoreCase(verificationType)) {
            tvTitle.setText(getString(R.string.EMAIL_VERIFICATION_title, InnerAPI.getAccountManager().maskEmail()));
            tvDescription.setVisibility(View.VISIBLE);
        } else {
            tvDescription.setVisibility(View.GONE);
            tvTitle.setText(getResources().getString(R.string.SMSCODE_enter_pin_code, fullNumber));
        }

        // For example, an 8-digit code uses the EditText and a 6-digit code uses the PinView. The
        // same test is repeated after a successful voice resend.
        if (digits > 6) {
            pinView.setVisibility(View.GONE);
            mEtVerificationCode.setVisibility(View.VISIBLE);
        } else {
            pinView.setVisibility(View.VISIBLE);
            mEtVerificationCode.setVisibility(View.GONE);
            pinView.setFocusable(true);
            pinView.setFocusableInTouchMode(true);
        }
        // The keyboard's Done or Send action submits the current code without waiting for the
        // auto-submit length.
        mEtVerificationCode
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_SEND) {
                            sendVerificationCode();
                            return true;
                        }
                        return false;
                    }
                });

        // Both inputs share one watcher, which reads from whichever input the digits test selects.
        mEtVerificationCode.addTextChangedListener(VerificationCodeTextWatcher);
        pinView.addTextChangedListener(VerificationCodeTextWatcher);

        mTimerTv = rootView.findViewById(R.id.tvtime);
        // The countdown and resend button appear only when voice validation or the SMS alternative
        // is allowed; otherwise the timer still runs but nothing shows it.
        if (ZalteriaSDK.getAccountManager().canShowVoiceValidation() || InnerAPI.getAccountManager().canShowSMSAlternative()) {
            mTimerTv.setVisibility(View.VISIBLE);
            mVoiceValidationButton.setVisibility(View.VISIBLE);

        } else {
            mTimerTv.setVisibility(View.GONE);
            mVoiceValidationButton.setVisibility(View.GONE);
        }

        mVoiceValidationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickVoiceValidation();
            }
        });
        // The soft keyboard is opened one second after the view is created. By then the fragment
        // may be detached, which the getActivity check covers.
        myHandler.postDelayed(new Runnable() {
            public void run() {
                Activity activity = getActivity();
                if (activity == null) return;
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        if (digits <= 6) {
                            pinView.setFocusable(true);
                            pinView.setFocusableInTouchMode(true);
                            pinView.requestFocus();
                        }

                        // The target is whichever input the digits test made visible.
                        inputMethodManager.showSoftInput(digits > 6 ? mEtVerificationCode : pinView, InputMethodManager.SHOW_IMPLICIT);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing mActivity makes every later SDK callback skip its UI work through its null
        // check.
        mActivity = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A start value of 61 or 31 gives a visible countdown from 60 or 30. Because this runs on
        // every attach, a reattach resets the count and starts a new thread, whose generation
        // stops the old one.
        if (InnerAPI.getAccountManager().canShowSMSAlternative()) {
            timerCount = 61;
        } else {
            timerCount = 31;
        }
        startTimerTask();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A negative count ends the timer loop at its next check.
        timerCount = -1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    private void startTimerTask() {
        // The new generation is captured before the thread starts, so any older thread fails its
        // generation test on its next pass.
        final int generation = ++timerGeneration;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends when the count goes below zero or a newer timer has started. At
                // the final pass the count goes from 0 to -1 and one more post shows the timeout
                // text.
                while (timerCount >= 0 && generation == timerGeneration) {
                    --timerCount;
                    if (myHandler == null) return;
                    myHandler.post(runnable);

                    try {
                        // There is one tick per second; an interrupt only shortens that sleep and
                        // does not stop the loop.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
        });
        t.start();
    }

    private final TextWatcher VerificationCodeTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The EditText text is read first and replaced by the PinView text when digits is six
            // or fewer.
            String code = mEtVerificationCode.getText().toString().trim();
            if (digits <= 6) {
                code = pinView.getText().toString().trim();
            }
            int length = code.length();
            // The code is submitted automatically once the trimmed length equals digits; for
            // example, typing the fourth character of a 4-digit code triggers
            // sendVerificationCode.
            if (length == digits) {
                sendVerificationCode();
            }
        }
    };

    private void sendVerificationCode() {
        String code = mEtVerificationCode.getText().toString();
        if (digits <= 6) {
            code = pinView.getText().toString().trim();
        }

        // An empty code shows an alert and makes no SDK call.
        if (TextUtils.isEmpty(code)) {
            String errorText = Utility.getStringResource(R.string.ERROR_no_validation_code_provided);
            DialogUtil.showAlert(mActivity, errorText);
            return;
        }
        Utility.hideKeyboard(mActivity, mEtVerificationCode);
        ProgressBarUtil.showProgressDialog(mActivity);
        // ACTION_REGISTRATION makes the callback close the activity with RESULT_OK on success, or
        // set RESULT_CANCELED on most errors.
        GettingCommonCallBack callback = new GettingCommonCallBack(
                GettingCommonCallBack.ACTION_REGISTRATION);
        ZalteriaSDK.getAccountManager().validateRegistration(code, callback);
    }


    /**
     * Handles the outcome of a resend request. The type it keeps ("sms" or "voice") decides what
     * success does.
     */
    private class RegistartionCallback implements ZKCallbacks.ZKGenericCallback<Integer> {
        String validationType;

        public RegistartionCallback(String type) {
            super();
            validationType = type;
        }

        @Override
        public void onError(final int error, final String errorMessage) {
            // The flag is cleared on the callback's own thread, before the UI post, so another
            // resend can start right away.
            isSendingCode = false;
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String message = ErrorHandlerUtil.getErrorMessage(error);
                        // A 403 carrying one of two specific server messages replaces the generic
                        // error text with a dedicated registration message.
                        if (error == 403 && errorMessage != null) {
                            if ("Integrity error".equalsIgnoreCase(errorMessage.trim())) {
                                message = Utility.getStringResource(R.string.REGISTRATION_integrity_error);

                            } else if ("Too old client".equalsIgnoreCase(errorMessage.trim())) {
                                message = Utility
                                        .getStringResource(R.string.REGISTRATION_integrity_old_client_error);
                            }
                        }
                        ProgressBarUtil.dismissProgressDialog();
                        DialogUtil.showAlert(mActivity, message);
                    }
                });
            }
        }

        @Override
        public void onSuccess(final Integer result) {
            isSendingCode = false;
            if (mActivity != null) {

                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The SDK returns the new code length, which resizes the PinView and may
                        // switch the input widget.
                        digits = result;
                        ProgressBarUtil.dismissProgressDialog();
                        // SMS success finishes the host activity with result code 1000 and opens
                        // RegistrationActivity with isForSMS true.
                        if ("sms".equalsIgnoreCase(validationType)) {
                            mActivity.setResult(1000);
                            mActivity.finish();
                            Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                            intent.putExtra("isForSMS", true);
                            startActivity(intent);
                            Utility.hideKeyboard(mActivity, mEtVerificationCode);

                        } else {
                            String str = Utility
                                    .getStringResource(R.string.SMSCODE_voice_validation_api_successful);
                            DialogUtil.showAlert(mActivity, str);
                            pinView.setItemCount(digits);
                            if (digits > 6) {
                                pinView.setVisibility(View.GONE);
                                mEtVerificationCode.setVisibility(View.VISIBLE);
                            } else {
                                pinView.setVisibility(View.VISIBLE);
                                mEtVerificationCode.setVisibility(View.GONE);
                                pinView.setFocusable(true);
                                pinView.setFocusableInTouchMode(true);
                            }
                            Utility.hideKeyboard(mActivity, mEtVerificationCode);

                        }

                    }
                });
            }
        }
    }

    /**
     * Dismisses the progress dialog, then shows the given message; it is posted to the UI thread
     * by displayErrorMessage.
     */
    private class ErrorCallback implements Runnable {

        private final String message;

        public ErrorCallback(String errorMessage) {
            super();
            message = errorMessage;
        }

        @Override
        public void run() {
            ProgressBarUtil.dismissProgressDialog();
            DialogUtil.showAlert(mActivity, message);
        }

    }

    /**
     * Handles the result of a validateRegistration call (or a voice validation). mAction picks
     * which success and error behaviour applies.
     */
    private class GettingCommonCallBack implements ZKCallbacks.ZKCommonCallback {
        public static final int ACTION_VOICE_VALIDATION = 1;
        public static final int ACTION_REGISTRATION = 0;
        private final int mAction;

        public GettingCommonCallBack(int action) {
            this.mAction = action;
        }

        @Override
        public void onError(final int code, String errorMessage) {
            // There is no UI work after onDestroy. The check is repeated inside the runnable
            // because destruction can happen between posting and running.
            if (mActivity == null) return;
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ProgressBarUtil.dismissProgressDialog();
                    if (mActivity == null) return;
                    // When email registration is required, this screen is replaced by
                    // RegistrationActivity with isForSMS false and result code 1000, whatever the
                    // action.
                    if (code == ZKReturnCode.EMAIL_REGISTRATION_REQUIRED) {
                        mActivity.setResult(1000);
                        mActivity.finish();
                        Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                        intent.putExtra("isForSMS", false);
                        startActivity(intent);
                    } else {
                        if (mAction == GettingCommonCallBack.ACTION_REGISTRATION) {
                            mActivity.setResult(Activity.RESULT_CANCELED);
                        }
                        // This already runs on the UI thread, so the runOnUiThread inside
                        // displayErrorMessage runs ErrorCallback immediately.
                        displayErrorMessage(ErrorHandlerUtil.getErrorMessage(code));
                    }
                }
            });
        }

        @Override
        public void onSuccess() {
            if (mActivity == null) return;
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mAction == GettingCommonCallBack.ACTION_VOICE_VALIDATION) {
                        ProgressBarUtil.dismissProgressDialog();
                        if (mActivity == null) return;
                        String str = Utility
                                .getStringResource(R.string.SMSCODE_voice_validation_api_successful);
                        DialogUtil.showAlert(mActivity, str);
                    } else if (mAction == GettingCommonCallBack.ACTION_REGISTRATION) {
                        // A successful registration creates two contact lists, then finishes the
                        // host activity with RESULT_OK.
                        ProgressBarUtil.dismissProgressDialog();
                        Utility.createContactList("COM.VOCA.ANDROID.COLLEAGUESGROUP_PRIVATE");
                        Utility.createContactList("COM.VOCA.ANDROID.FAMILY_GROUP_PRIVATE");
                        if (mActivity == null) return;
                        mActivity.setResult(Activity.RESULT_OK);
                        mActivity.finish();
                    }
                }
            });
        }
    }
}
