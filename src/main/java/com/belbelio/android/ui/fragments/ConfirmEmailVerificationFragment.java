/*
 * Shows an email verification screen that sends the typed code as soon as it reaches the expected
 * length, or when the keyboard's send or done action is pressed. The digit count from the
 * arguments picks one of two inputs: a PinView for six or fewer digits, a plain EditText
 * otherwise. Both inputs share one TextWatcher and submit through sendVerificationCode. That
 * method passes the code to the SDK account manager's validateEmail with a GettingCommonCallBack,
 * which finishes the activity with RESULT_OK on success or shows a mapped error. One second after
 * the view is built, a posted runnable focuses the visible input and opens the soft keyboard.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.R;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.ErrorHandlerUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.PinView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

public class ConfirmEmailVerificationFragment extends BaseFragment {

    public static final String DIGITS_COUNT = "digits";
    /**
     * Static, so every instance of this fragment shares it; the no-argument constructor ties it to
     * the looper of the thread that first initialises the class.
     */
    private static final Handler myHandler = new Handler();
    private final boolean isSendingCode = false;
    private int timerCount = 31;
    private EditText mEtVerificationCode;
    /**
     * Expected code length, read from the arguments; it stays 0 when no arguments bundle was
     * supplied.
     */
    private int digits;
    private PinView pinView;
    private boolean canExit = false;
    private Toolbar toolbar;
    /**
     * Added to both inputs, so an edit in either one re-checks the code of whichever input matches
     * the digit count.
     */
    private final TextWatcher VerificationCodeTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String etVerificationCode = mEtVerificationCode.getText().toString().trim();
            String pinViewCode = pinView.getText().toString().trim();
            // With digits 4 the pin view text is checked even if the edit came from the EditText;
            // with digits 8 only the EditText text counts.
            String code = digits <= 6 ? pinViewCode : etVerificationCode;
            // Exact equality, so with digits 6 the request is sent when the sixth character
            // arrives, not on every edit after it.
            if (code.length() == digits) {
                sendVerificationCode();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enable options menu.
        setHasOptionsMenu(true);
        // The fragment instance survives configuration changes, keeping digits and its fields;
        // onCreateView still runs again and rebuilds the views and listeners.
        setRetainInstance(true);
        final Bundle args = getArguments();
        if (args != null) {
            // Falls back to 4 digits when the bundle lacks the key.
            digits = args.getInt(DIGITS_COUNT, 4);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        // Inflated with a null parent, which the InflateParams suppression covers, so the root's
        // layout parameters from XML are not applied against a container.
        view = inflater.inflate(R.layout.update_email_verification_code_screen, null);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        view.findViewById(R.id.home_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the pending email OTP state before closing, so leaving through the home
                // icon abandons this verification.
                InnerAPI.getAccountManager().clearWaitingForSettingEmailOTP();
                requireActivity().finish();
            }
        });
        pinView = view.findViewById(R.id.secondPinView);

        ZalteriaTextView tvTitle = view.findViewById(R.id.tvtitle_label);

        /************** Pin View Init **********************/

        pinView.setTextColor(mActivity.getResources().getColor(R.color.text_color));
        pinView.setLineColor(mActivity.getResources().getColor(R.color.list_divider_color));
        // One box per expected character, so a full pin view is exactly the length the watcher
        // waits for.
        pinView.setItemCount(digits);
        pinView.setItemHeight(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_item_size));
        pinView.setItemWidth(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_item_size));
        pinView.setItemRadius(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_item_radius));
        pinView.setItemSpacing(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_item_spacing));
        pinView.setLineWidth((int) Utility.convertDpToPixel(0.5f));
        pinView.setAnimationEnable(true);
        pinView.setCursorVisible(true);
        pinView.setCursorWidth(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_cursor_width));
        pinView.setItemBackground(getResources().getDrawable(R.drawable.base_light_bg_rnd_corner));
        pinView.setHideLineWhenFilled(false);


        mEtVerificationCode = (EditText) view.findViewById(R.id.etVerificationCode);
        tvTitle.setText(getString(R.string.EMAIL_VERIFICATION_title, InnerAPI.getAccountManager().maskEmail()));
        // The threshold of 6 must match the checks in the watcher, the delayed runnable and
        // sendVerificationCode, or the wrong input's text would be submitted.
        if (digits > 6) {
            pinView.setVisibility(View.GONE);
            mEtVerificationCode.setVisibility(View.VISIBLE);
        } else {
            pinView.setVisibility(View.VISIBLE);
            mEtVerificationCode.setVisibility(View.GONE);
            pinView.setFocusable(true);
            pinView.setFocusableInTouchMode(true);
        }

        /**
         * Submits the verification code when the user presses send or done on the keyboard.
         */
        mEtVerificationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    Utility.hideKeyboard(mActivity, mEtVerificationCode);
                    sendVerificationCode();
                    return true;
                }
                return false;
            }
        });



        mEtVerificationCode.addTextChangedListener(VerificationCodeTextWatcher);
        pinView.addTextChangedListener(VerificationCodeTextWatcher);

        // The activity can be gone after the one-second delay, hence the null check before
        // touching the input method service.
        myHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                Activity activity = ConfirmEmailVerificationFragment.this.getActivity();
                if (activity == null) {
                    return;
                }

                try {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        // Only the pin view is explicitly focused here; the EditText is passed to
                        // showSoftInput as it is.
                        if (digits <= 6) {
                            pinView.setFocusable(true);
                            pinView.setFocusableInTouchMode(true);
                            pinView.requestFocus();
                        }
                        // The target is whichever input is visible for this digit count.
                        inputMethodManager.showSoftInput(digits > 6 ? mEtVerificationCode : pinView, InputMethodManager.SHOW_IMPLICIT);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each callback and showErrorMessage check this field and return early, so an SDK result
        // arriving after destruction updates no UI.
        mActivity = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        timerCount = -1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    public boolean getCanExit() {
        return canExit;
    }

    /**
     * Handles the result of the email validation request.
     */
    private class GettingCommonCallBack implements ZKCallbacks.ZKCommonCallback {
        /**
         * Only ACTION_REGISTRATION is constructed in this fragment; it is the action that makes an
         * error set RESULT_CANCELED.
         */
        public static final int ACTION_VOICE_VALIDATION = 1;
        public static final int ACTION_REGISTRATION = 0;
        private final int mAction;

        public GettingCommonCallBack(int action) {
            mAction = action;
        }

        @Override
        public void onError(final int error, final String desc) {
            final Activity activity = mActivity;
            if (activity == null) {
                return;
            }

            // The callback's thread is not assumed, so progress and dialog work is posted to the
            // main thread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ProgressBarUtil.dismissProgressDialog();
                    if (mAction == ACTION_REGISTRATION) {
                        // The result is marked cancelled but the activity stays open, so the user
                        // can enter the code again.
                        activity.setResult(Activity.RESULT_CANCELED);
                    }
                    String message = ErrorHandlerUtil.getErrorMessage(error);
                    // showErrorMessage posts once more to the UI thread and dismisses the progress
                    // dialog again before the alert.
                    showErrorMessage(message);
                }
            });
        }

        @Override
        public void onSuccess() {
            final Activity activity = mActivity;
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ProgressBarUtil.dismissProgressDialog();
                    // Focus is removed from both inputs before hiding the keyboard so neither
                    // input keeps focus while the activity finishes.
                    pinView.setFocusable(false);
                    pinView.clearFocus();
                    mEtVerificationCode.clearFocus();
                    Utility.hideKeyboard(activity, mEtVerificationCode);
                    Utility.hideKeyboard(activity, pinView);
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
        }
    }

    private void sendVerificationCode() {
        Utility.hideKeyboard(mActivity, mEtVerificationCode);
        // Unlike the watcher, the EditText value is sent without trimming; only the pin view text
        // is trimmed.
        String etVerificationCode = mEtVerificationCode.getText().toString();
        String pinViewCode = pinView.getText().toString().trim();
        String verificationCode =  digits <= 6 ? pinViewCode : etVerificationCode;
        // An empty code shows an alert and sends no request, so no progress dialog is left open.
        if (TextUtils.isEmpty(verificationCode)) {
            String message = Utility.getStringResource(R.string.ERROR_no_validation_code_provided);
            DialogUtil.showAlert(mActivity, message);
        } else {
            Utility.hideKeyboard(mActivity, mEtVerificationCode);
            Utility.hideKeyboard(mActivity, pinView);
            // The progress dialog shown here is dismissed on both the success and the error path
            // of the callback.
            ProgressBarUtil.showProgressDialog(mActivity);
            GettingCommonCallBack callBack = new GettingCommonCallBack(GettingCommonCallBack.ACTION_REGISTRATION);
            // validateEmail reports its outcome through the callback, so the success and error
            // handling lives in GettingCommonCallBack, not here.
            ZalteriaSDK.getAccountManager().validateEmail(verificationCode,callBack);
        }
    }

    /**
     * Display validation code related error to the user
     */
    private void showErrorMessage(final String message) {
        // Reads the field into a local so the null check and the runOnUiThread call use the same
        // activity reference.
        final Activity activity = mActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBarUtil.dismissProgressDialog();
                DialogUtil.showAlert(mActivity, message);
            }
        });
    }
}
