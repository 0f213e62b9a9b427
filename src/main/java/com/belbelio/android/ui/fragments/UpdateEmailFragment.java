/*
 * Collects a new email address, checks it and asks the SDK to update the account email, then opens
 * the verification screen for the user to confirm. The continue button and the keyboard's done or
 * send key both take the same path: a network check, then empty and format checks with alert
 * dialogs, then updateEmail under a progress dialog that the callback closes. The digits value is
 * sent with the request, replaced by the value the success callback returns, and handed to the
 * verification screen. If the account manager already reports it is waiting for an update-email
 * OTP when the view is created, the verification screen opens straight away.
 */
package com.belbelio.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.ConfirmEmailVerificationActivity;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.ErrorHandlerUtil;
import com.belbelio.android.util.NetworkUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

public class UpdateEmailFragment extends BaseFragment {

    /**
     * Request code for the verification screen. That screen is started through the activity, so
     * its result arrives in the activity's onActivityResult rather than this fragment's.
     */
    public static final int REQUEST_CODE_FOR_VERIFICATION_SCREEN = 1;
    private static final String TAG = "UpdateEmailFragment";

    private ZalteriaButton mBtContinue;
    private ZalteriaEditText emailET;
    /**
     * Starts at 6, and this is the value used if the verification screen opens before any request
     * has succeeded. Because the instance is retained, the value survives configuration changes.
     */
    private int digits = 6;

    /**
     * Runs only after the network check in onClickButtonOk. Empty input and badly formed input
     * each get their own alert and send nothing. Only a valid address hides the keyboard, shows
     * the progress dialog and starts the request.
     */
    private void handleEmailClick() {
        String email = emailET.getText().toString();
        if (email.isEmpty()) {
            String title = getString(R.string.APP_name);
            String message = getString(R.string.EMAIL_VERIFICATION_error_empty_email);
            DialogUtil.showAlert(getActivity(), title, message);
        } else if (!isValidEmail(email)) {
            String title = getString(R.string.APP_name);
            String message = getString(R.string.EMAIL_VERIFICATION_error_valid_email);
            DialogUtil.showAlert(getActivity(), title, message);
        } else {
            Utility.hideKeyboard(mActivity, emailET);
            ProgressBarUtil.showProgressDialog(mActivity);
            ZalteriaSDK.getAccountManager().updateEmail(email, digits, new RegistartionCallback());
        }
    }

    /**
     * Each branch does its UI work through runOnUiThread, so that work runs on the main thread
     * whatever thread calls back. If the fragment has no activity by then, the result is ignored.
     */
    private class RegistartionCallback implements ZKCallbacks.ZKGenericCallback<Integer> {

        @Override
        public void onSuccess(Integer digit) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The returned value replaces the default and is passed to the verification
                    // screen, along with the validation type the account manager reports.
                    digits = digit;
                    ProgressBarUtil.dismissProgressDialog();
                    Utility.hideKeyboard(mActivity, emailET);
                    String validationType = InnerAPI.getAccountManager().validationType();
                    Intent intent = ConfirmEmailVerificationActivity.getIntent(mActivity, digits, validationType);
                    mActivity.startActivityForResult(intent, REQUEST_CODE_FOR_VERIFICATION_SCREEN);
                }
            });
        }

        @Override
        public void onError(final int code, final String reason) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String errorMessage = ErrorHandlerUtil.getErrorMessage(code);

                    // A 403 with one of two known reasons gets its own message. The reason is
                    // trimmed and compared ignoring case, so " integrity error " matches. Any
                    // other code or reason keeps the message ErrorHandlerUtil gives for the code.
                    if (code == 403 && reason != null) {
                        if ("Integrity error".equalsIgnoreCase(reason.trim())) {
                            errorMessage = Utility.getStringResource(R.string.REGISTRATION_integrity_error);
                        } else if ("Too old client".equalsIgnoreCase(reason.trim())) {
                            errorMessage = Utility.getStringResource(R.string.REGISTRATION_integrity_old_client_error);
                        }
                    }
                    ProgressBarUtil.dismissProgressDialog();
                    DialogUtil.showAlert(mActivity, errorMessage);
                }
            });
        }
    }

    /**
     * Null or empty text is invalid. Otherwise the whole text must match the platform's email
     * pattern, because matches() does not accept a match on only part of the input.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Without a connection, only the warning is shown; no validation or request happens.
     */
    private void onClickButtonOk() {
        if (!NetworkUtil.isOnline()) {
            ZVLog.i(TAG, "No network connection.");
            DialogUtil.showAlert(getActivity(), R.string.WARNING_no_internet_connection, R.string.REGISTRATION_error_sign_up_require_internet);
        } else {
            handleEmailClick();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps fields such as digits when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ZVLog.d(TAG, "onCreateView");
        final View v = inflater.inflate(R.layout.update_email_screen, null);

        v.findViewById(R.id.home_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().finish();
            }
        });

        mBtContinue = (ZalteriaButton) v.findViewById(R.id.registration_mobileno_btn_continue);
        ZalteriaTextView tvDescription = (ZalteriaTextView) v.findViewById(R.id.registration_title);
        ZalteriaTextView tvDescriptionBottom = (ZalteriaTextView) v.findViewById(R.id.registration_bottom_title);
        emailET = (ZalteriaEditText) v.findViewById(R.id.registration_emil);

        int mButtonTheme = mActivity.getResources().getColor(R.color.color_button_color);
        ZalteriaColorButton buttonTheme = new ZalteriaColorButton(mActivity, mButtonTheme);
        Utility.setBackground(mBtContinue, buttonTheme.getFlatDrawable());
        mBtContinue.setOnClickListener(new OnContinueButtonClickListener());
        tvDescription.setText(getString(R.string.EMAIL_VERIFICATION_message));
        emailET.setVisibility(View.VISIBLE);
        tvDescriptionBottom.setVisibility(View.VISIBLE);

        emailET.requestFocus();
        // Done and Send are consumed so the keyboard's default action does not also run. Other
        // actions return false and keep their default handling.
        emailET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                                              @Override
                                              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                  boolean handled = false;
                                                  if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_ACTION_SEND)) {
                                                      Utility.hideKeyboard(mActivity, emailET);
                                                      onClickButtonOk();
                                                      handled = true;
                                                  }
                                                  return handled;
                                              }
                                          }
        );

        // Asks for the soft keyboard half a second after the field has taken focus. The null check
        // skips this if the fragment has lost its activity in the meantime. Handler() binds to the
        // looper of the thread running onCreateView, which is the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(emailET, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 500);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resumes a pending verification without sending a new request. The screen opens with the
        // current digits value, which is 6 unless a request has succeeded in this instance, and a
        // fixed "email" type.
        if (InnerAPI.getAccountManager().waitingForUpdateEmailOTP()) {
            Intent intent = ConfirmEmailVerificationActivity.getIntent(mActivity, digits, "email");
            mActivity.startActivityForResult(intent, REQUEST_CODE_FOR_VERIFICATION_SCREEN);
        }
        // The network warning is checked separately, so it can appear even when the verification
        // screen has just been opened.
        if (!NetworkUtil.isOnline()) {
            ZVLog.i(TAG, "No network connection.");
            DialogUtil.showAlert(getActivity(), R.string.WARNING_no_internet_connection, R.string.REGISTRATION_error_sign_up_require_internet);
        }
    }


    /**
     * Hides the keyboard, then follows the same path as the editor's done action.
     */
    private class OnContinueButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Utility.hideKeyboard(mActivity, emailET);
            onClickButtonOk();
        }
    }
}
