/*
 * Runs a registration screen whose mode, phone or email, is fixed in onCreate by the isForSMS
 * argument. onViewCreated asks the account manager for a probable country, then either rebuilds
 * the verification intent from the four pre_validation preferences or clears them. The continue
 * button and the IME send/done actions both lead to onClickButtonOk. For phone input,
 * PhoneNumberUtil parsing chooses between the send confirmation and a format warning that leads to
 * that same confirmation, and its OK runs doRegistration. mMobileNumber, mCountryCode,
 * parsedNumber and mSelectedCountry are set before a dialog opens, and RegistartionCallback reads
 * them later to save the pending number and start verification.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belbelio.android.R;
import com.belbelio.android.ui.activity.ConfirmVerificationActivity;
import com.belbelio.android.ui.activity.CountrySelectionActivity;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.ErrorHandlerUtil;
import com.belbelio.android.util.NetworkUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.jaltebex.keys.KeyManager;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.model.Country;

/**
 * Collects a phone number (default) or an email address, registers it through ZalteriaSDK, then opens
 * ConfirmVerificationActivity. The pending number is saved in preferences so that returning while
 * an OTP is awaited skips straight to verification.
 */
public class RegistrationFragment extends BaseFragment {

    /**
     * Used when starting ConfirmVerificationActivity, both from onViewCreated and from the
     * registration success callback. The call goes through mActivity.startActivityForResult, so
     * the result is delivered to the host activity's onActivityResult.
     */
    public static final int REQUEST_CODE_FOR_VERIFICATION_SCREEN = 1;
    public static final int RESPONSE_CODE_FOR_EMAIL_SCREEN = 1000;
    private static final String TAG = RegistrationFragment.class.getSimpleName();
    private ZalteriaEditText emailET;

    private ZalteriaEditText mETMobileNumber;
    private View mCountryCodeLayout;
    private View mobileFieldsView;

    private ImageView mImgCountryCode;
    private ZalteriaTextView mTvCountryCode;
    private ZalteriaButton mBtContinue;
    /**
     * Holds the E.164 form of the last phone entry, or the ISD code plus the raw digits when
     * parsing threw. It is reset to empty on each phone submit and read by RegistartionCallback as
     * the full number.
     */
    private String parsedNumber;
    /**
     * The number as the user typed it, set before either dialog appears. doRegistration strips any
     * '+' from it.
     */
    private String mMobileNumber;
    /**
     * Stays null until the country lookup, the country picker or onClickButtonOk's fallback sets
     * it. The lookup callbacks only fill it while it is still null, so a country picked before the
     * lookup returns is kept.
     */
    private Country mSelectedCountry = null;
    /**
     * A region code such as GB, not an ISD code. It goes to registerPhoneNumber and is saved as
     * country_code_pre_validation.
     */
    private String mCountryCode;
    /**
     * Read once in onCreate. Phone mode is used when there are no arguments or the key is absent.
     */
    private boolean isForSMS = true;
    /**
     * Code length sent with each registration. It is reset to 6 on every phone submit and replaced
     * by the value returned in RegistartionCallback.onSuccess, which passes it to the verification
     * screen.
     */
    private int digits = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this instance, and with it the selected country, the number fields and digits,
        // across configuration changes instead of recreating the fragment.
        setRetainInstance(true);
        Bundle args = getArguments();
        if (args != null) {
            isForSMS = args.getBoolean("isForSMS", true);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        ZVLog.d(TAG, "onCreateView");

        // Inflated with a null parent, so the root's layout_ attributes in the XML are not applied
        // against the container.
        View view = inflater.inflate(R.layout.registration_mobile_no_screen, null);

        mCountryCodeLayout = view.findViewById(R.id.registration_mobileno_country_code_container);
        mobileFieldsView = view.findViewById(R.id.mobile_number_layout);

        mImgCountryCode = view.findViewById(R.id.registration_mobileno_country_flag);
        mTvCountryCode = view.findViewById(R.id.registration_mobileno_country_code);
        mBtContinue = view.findViewById(R.id.registration_mobileno_btn_continue);

        ZalteriaTextView mTvTitle = view.findViewById(R.id.registration_title);
        ZalteriaTextView mTvBottomTitle = view.findViewById(R.id.registration_bottom_title);

        mETMobileNumber = view.findViewById(R.id.registration_mobileno_mobile_number);
        emailET = view.findViewById(R.id.registration_emil);

        ZalteriaButton mBtnSentLogs = view.findViewById(R.id.registration_mobileno_btn_sent_logs);

        mBtnSentLogs.setVisibility(View.GONE);

        ZalteriaColorButton colorButton = new ZalteriaColorButton(mActivity,
                mActivity.getResources().getColor(R.color.color_button_color));
        Utility.setBackground(mBtContinue, colorButton.getFlatDrawable());

        // The picker's answer arrives in onActivityResult, which matches on the result code the
        // picker returns.
        mCountryCodeLayout.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, CountrySelectionActivity.class);
            startActivityForResult(intent, 101);
        });

        mBtContinue.setOnClickListener(new OnContinueButtonClickListener());

        // Email mode hides the whole mobile block (country selector and number) and shows the
        // email field and the bottom caption. Phone mode does the reverse.
        if (!isForSMS) {
            mTvTitle.setText(getString(R.string.EMAIL_VERIFICATION_message));
            mobileFieldsView.setVisibility(View.GONE);
            emailET.setVisibility(View.VISIBLE);
            mTvBottomTitle.setVisibility(View.VISIBLE);
            emailET.requestFocus();

            // Send and done both submit. Returning true consumes the action so the IME's default
            // handling doesn't also run; every other action returns false.
            emailET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEND:
                        case EditorInfo.IME_ACTION_DONE:
                            Utility.hideKeyboard(mActivity, emailET);
                            onClickButtonOk();
                            return true;
                        default:
                            break;
                    }
                    return false;
                }
            });
        } else {
            mobileFieldsView.setVisibility(View.VISIBLE);
            emailET.setVisibility(View.GONE);
            mTvBottomTitle.setVisibility(View.GONE);
            mETMobileNumber.requestFocus();
            mETMobileNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEND:
                        case EditorInfo.IME_ACTION_DONE:
                            Utility.hideKeyboard(mActivity, mETMobileNumber);
                            onClickButtonOk();
                            return true;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
        // After 500 ms, shows the soft keyboard on whichever field is visible. It does nothing if
        // mActivity is null by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (!isForSMS) {
                        imm.showSoftInput(emailET, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        imm.showSoftInput(mETMobileNumber, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        }, 500);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The progress dialog stays up until one of the two country callbacks dismisses it on the
        // UI thread.
        ProgressBarUtil.showProgressDialog(requireContext());
        ZalteriaSDK.getAccountManager()
                .getProbableCountryBasedOnIPAddress(new ZKCallbacks.ZKGenericCallback<Country>() {
                    @Override
                    public void onError(int errorCode, final String desc) {
                        // Each lookup callback checks mActivity first and posts its UI work
                        // through runOnUiThread.
                        if (mActivity == null) {
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressBarUtil.dismissProgressDialog();
                                // On lookup failure, UK (+44, region GB) becomes the country, but
                                // only if none was chosen yet. Unlike the success path, the keypad
                                // is not reopened.
                                Country mDefaultCountry = new Country();
                                mDefaultCountry.setName("UK");
                                mDefaultCountry.setIsdCode("44");
                                mDefaultCountry.setCountryCode("GB");
                                if (mSelectedCountry == null) {
                                    mSelectedCountry = mDefaultCountry;
                                }
                                updateCountryDetails();
                            }

                        });
                    }

                    @Override
                    public void onSuccess(final Country result) {
                        if (mActivity == null) {
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressBarUtil.dismissProgressDialog();

                                // The lookup result only fills an empty selection, so a country
                                // picked earlier wins.
                                if (mSelectedCountry == null) {
                                    mSelectedCountry = result;
                                }
                                updateCountryDetails();
                                openKeypad();
                            }
                        });
                    }
                });
        // With an email or SMS OTP outstanding, the verification intent is rebuilt from the saved
        // preference values and the current digits field. Otherwise all four keys are cleared, so
        // an earlier number cannot be resumed later.
        if (InnerAPI.getAccountManager().waitingForEmailOTP() || InnerAPI.getAccountManager().waitingForSMSOTP()) {
            mETMobileNumber
                    .setText(ZalteriaPreferenceUtil.getInstance().getStringValue("mobile_number_pre_validation", ""));
            String verficationType =
                    InnerAPI.getAccountManager()
                            .validationType();
            Intent intent = ConfirmVerificationActivity.getIntent(mActivity,
                    ZalteriaPreferenceUtil.getInstance().getStringValue("full_mobile_number_pre_validation", ""),
                    ZalteriaPreferenceUtil.getInstance().getStringValue("mobile_number_pre_validation", ""),
                    ZalteriaPreferenceUtil.getInstance().getStringValue("country_code_pre_validation", ""),
                    ZalteriaPreferenceUtil.getInstance().getStringValue("country_isd_code_pre_validation", ""),
                    digits,
                    verficationType);
            mActivity.startActivityForResult(intent, REQUEST_CODE_FOR_VERIFICATION_SCREEN);
        } else {
            ZalteriaPreferenceUtil.getInstance()
                    .setStringValue("full_mobile_number_pre_validation", "");
            ZalteriaPreferenceUtil.getInstance()
                    .setStringValue("mobile_number_pre_validation", "");
            ZalteriaPreferenceUtil.getInstance()
                    .setStringValue("country_code_pre_validation", "");
            ZalteriaPreferenceUtil.getInstance()
                    .setStringValue("country_isd_code_pre_validation", "");
        }
        // Only shows a warning here; unlike onClickButtonOk, it doesn't stop the rest of the
        // setup.
        if (!NetworkUtil.isOnline()) {
            ZVLog.i(TAG, "No network connection.");
            DialogUtil.showAlert(getActivity(), R.string.WARNING_no_internet_connection,
                    R.string.REGISTRATION_error_sign_up_require_internet);
        }
    }

    /**
     * Runs after the country lookup succeeds. About 100 ms later it focuses the visible field and
     * forces the keyboard open, and does nothing if the fragment has no activity.
     */
    private void openKeypad() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!isForSMS) {
                    emailET.requestFocus();
                    imm.showSoftInput(emailET, InputMethodManager.SHOW_FORCED);
                } else {
                    mETMobileNumber.requestFocus();
                    imm.showSoftInput(mETMobileNumber, InputMethodManager.SHOW_FORCED);
                }

            }
        }, 100);
    }

    /**
     * Shared submit path for the button and the IME actions. Offline, it stops after an alert.
     * Email mode goes to handleEmailClick. Phone mode validates the number and shows the send
     * confirmation or a format warning, and neither path registers until the user confirms.
     */
    private void onClickButtonOk() {
        if (!NetworkUtil.isOnline()) {
            ZVLog.i(TAG, "No network connection.");
            DialogUtil.showAlert(getActivity(), R.string.WARNING_no_internet_connection,
                    R.string.REGISTRATION_error_sign_up_require_internet);
            return;
        }
        if (!isForSMS) {
            handleEmailClick();
        } else {
            digits = 6;
            parsedNumber = "";

            // Covers a submit made before the country lookup has answered.
            if (mSelectedCountry == null) {

                Country defaultCountry = new Country();
                defaultCountry.setName("UK");
                defaultCountry.setIsdCode("44");
                defaultCountry.setCountryCode("GB");
                mSelectedCountry = defaultCountry;
            }

            String isoCountryCode = mSelectedCountry.getCountryCode();

            String enteredPhoneNUmber = mETMobileNumber.getText().toString();
            String parsedPhoneNumber = null;
            final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            boolean number_valid = false;
            String parsedCountryIsoCode = null;

            // Prefixing '+' and the ISD code makes the parser take the country from the number
            // itself. For example, ISD 44 and input 7700900123 parse as +447700900123, which is
            // also the E164 output.
            try {
                Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil
                        .parse("+" + mSelectedCountry.getIsdCode()
                                + enteredPhoneNUmber, isoCountryCode);
                number_valid = phoneNumberUtil.isValidNumber(phoneNumber);
                parsedPhoneNumber = phoneNumberUtil.format(phoneNumber,
                        PhoneNumberUtil.PhoneNumberFormat.E164);

                parsedCountryIsoCode = phoneNumberUtil
                        .getRegionCodeForNumber(phoneNumber);
                // getRegionCodeForNumber can give a null or empty region for a number it cannot
                // place; the selected ISO code is kept in that case.
                if (TextUtils.isEmpty(parsedCountryIsoCode)) {
                    parsedCountryIsoCode = isoCountryCode;
                }
                // Set whenever parsing succeeds, whether or not the number is valid.
                parsedNumber = parsedPhoneNumber;
                ZVLog.i(TAG, "parsedCountryIsoCode : " + isoCountryCode + " parsedPhoneNumber "
                        + parsedPhoneNumber);
            } catch (final NumberParseException e) {
                // unparsable input: fall back to the ISD code plus the entered number below
            }

            // parsedNumber is still empty here only when parsing threw. This fallback has no '+':
            // ISD 44 and 7700900123 give 447700900123.
            if (parsedNumber.equalsIgnoreCase("")) {
                parsedNumber = mSelectedCountry.getIsdCode() + enteredPhoneNUmber;
            }
            // A valid number goes straight to the send confirmation. An invalid one first gets a
            // yes/no format warning, and answering yes leads to that same confirmation.
            if (number_valid) {
                mMobileNumber = enteredPhoneNUmber;
                mCountryCode = parsedCountryIsoCode;
                showSendSmsAlert(parsedPhoneNumber);
            } else {
                String title = Utility.getStringResource(R.string.REGISTRATION_phone_number_format_warning);
                String yes = Utility.getStringResource(R.string.COMMON_yes);
                String no = Utility.getStringResource(R.string.COMMON_no);
                mMobileNumber = enteredPhoneNUmber;
                // After a parse failure parsedCountryIsoCode is still null, so the selected ISO
                // code is used instead.
                mCountryCode = parsedCountryIsoCode != null ? parsedCountryIsoCode : isoCountryCode;
                ZVLog.i(TAG, "mMobileNumber = " + mMobileNumber
                        + "parsedPhoneNumber = " + parsedPhoneNumber
                        + " mCountryCode : " + mCountryCode
                        + " parsedCountryIsoCode : " + parsedCountryIsoCode);
                // parsedPhoneNumber is null here when parsing threw.
                DialogUtil.showAlert(mActivity, title, yes, new OnClickDoneInValidNumber(parsedPhoneNumber), no, null);
            }
        }

    }

    /**
     * Runs when the send confirmation is accepted. It strips '+' from the typed number and passes
     * it with mCountryCode to fetchToken. RegistartionCallback dismisses the progress dialog on
     * either outcome.
     */
    private void doRegistration() {
        ProgressBarUtil.showProgressDialog(mActivity);
        String mobileNo = mMobileNumber.replace("+", "");
        fetchToken(mMobileNumber, mCountryCode, mobileNo);
    }

    /**
     * Reads the push token stored under fcm_token (empty if absent) and a sender id parsed with
     * Long.parseLong, which throws NumberFormatException for non-numeric text. It then registers
     * the number with the current digits.
     */
    private void fetchToken(String mobileNumber, final String mCountryCode, final String fullMobileNumber) {
        mobileNumber = mobileNumber.replace("+", "");
        String fcmId = ZalteriaPreferenceUtil.getInstance().getStringValue("fcm_token", "");
        long senderId = Long.parseLong(KeyManager.INSTANCE.getGoogleProjectNumber(0));
        ZalteriaSDK.getAccountManager().registerPhoneNumber(mobileNumber,
                mCountryCode,
                fullMobileNumber,
                fcmId, senderId,
                digits,
                new RegistartionCallback());
    }

    /**
     * Posts to the UI thread because it is called from SDK callbacks and from onActivityResult. It
     * does nothing while no country is selected; otherwise it shows the region's flag and '+' with
     * the ISD code, e.g. +44.
     */
    private void updateCountryDetails() {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSelectedCountry != null) {
                    mImgCountryCode.setImageResource(
                            Utility.getFlagResource(mSelectedCountry.getCountryCode()));
                    mTvCountryCode.setText("+" + mSelectedCountry.getIsdCode());
                }
            }
        });

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches on the picker's result code. The chosen Country replaces any earlier one,
        // including the lookup's.
        if (resultCode == SelectCountryFragment.INTENT_COUNTRY_SELECT) {
            mSelectedCountry = (Country) data.getSerializableExtra("country");
            updateCountryDetails();
        }
    }

    /**
     * An empty address and a malformed address each get their own alert and stop. A valid address
     * registers at once with the current digits, with no confirmation dialog like the phone path
     * has.
     */
    private void handleEmailClick() {
        String email = emailET.getText().toString();
        if (email.isEmpty()) {
            DialogUtil.showAlert(getActivity(), getString(R.string.APP_name),
                    getString(R.string.EMAIL_VERIFICATION_error_empty_email));
            return;
        }
        if (!isValidEmail(email)) {
            DialogUtil.showAlert(getActivity(), getString(R.string.APP_name),
                    getString(R.string.EMAIL_VERIFICATION_error_valid_email));
            return;
        }
        ProgressBarUtil.showProgressDialog(mActivity);
        ZalteriaSDK.getAccountManager().registerEmail(
                email,
                digits,
                new RegistartionCallback());
    }

    /**
     * Check if email is valid.
     *
     * @param target CharSequence
     * @return true if email is valid else false
     */
    public static boolean isValidEmail(CharSequence target) {
        // Null and empty text return false before the matcher runs; otherwise Android's
        // EMAIL_ADDRESS pattern must match the whole text.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Shows the fixed pin-description confirmation. OK triggers doRegistration through
     * okBtnListerner, and cancel is given no listener.
     */
    private void showSendSmsAlert(String number) {
        if (TextUtils.isEmpty(number)) {
            mSelectedCountry.getIsdCode();
        }
        String title = Utility.getStringResource(R.string.APP_name);
        String message = getString(R.string.REGISTRATION_pin_description);
        String okButton = Utility.getStringResource(R.string.COMMON_ok);
        String cancelButton = Utility.getStringResource(R.string.COMMON_cancel);
        DialogUtil.showAlert(mActivity, title, message, okButton, okBtnListerner, cancelButton, null);
    }

    /**
     * A single shared listener, so registration uses the field values current when OK is pressed.
     */
    private final ZalteriaDialog.OnPositiveButtonClickListener okBtnListerner = new ZalteriaDialog.OnPositiveButtonClickListener() {
        @Override
        public void onClick() {
            doRegistration();
        }
    };

    /**
     * Hides the keyboard, then runs the same submit path as the IME actions.
     */
    private class OnContinueButtonClickListener implements View.OnClickListener {

        public void onClick(final View button) {
            Utility.hideKeyboard(mActivity, mETMobileNumber);
            onClickButtonOk();
        }
    }

    /**
     * Yes-handler of the format warning. It keeps the formatted number, null when parsing threw,
     * and passes it on to the send confirmation.
     */
    class OnClickDoneInValidNumber implements ZalteriaDialog.OnPositiveButtonClickListener {

        private final String mFormattedPhoneNumber;

        public OnClickDoneInValidNumber(final String formattedPhoneNumber) {
            mFormattedPhoneNumber = formattedPhoneNumber;
        }

        public void onClick() {

            showSendSmsAlert(mFormattedPhoneNumber);
        }

    }

    /**
     * Shared by phone and email registration. The Integer delivered on success is the code length.
     */
    private class RegistartionCallback
            implements ZKCallbacks.ZKGenericCallback<Integer> {

        @Override
        public void onError(final int errorCode, final String desc) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Starts from the generic message for the code. A 403 whose trimmed
                    // description equals "Integrity error" or "Too old client", ignoring case,
                    // gets a specific message; any other 403 keeps the generic one.
                    String errorMsg = ErrorHandlerUtil.getErrorMessage(errorCode);
                    if (errorCode == 403) {
                        if (desc != null) {
                            if ("Integrity error".equalsIgnoreCase(desc.trim())) {
                                errorMsg = Utility.getStringResource(R.string.REGISTRATION_integrity_error);
                            } else if ("Too old client".equalsIgnoreCase(desc.trim())) {
                                errorMsg = Utility.getStringResource(R.string.REGISTRATION_integrity_old_client_error);
                            }
                        }
                    }
                    ProgressBarUtil.dismissProgressDialog();
                    DialogUtil.showAlert(mActivity, errorMsg);
                }
            });

        }

        @Override
        public void onSuccess(final Integer result) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The code length returned by the server replaces digits before it is passed
                    // to the verification screen.
                    digits = result;
                    ProgressBarUtil.dismissProgressDialog();
                    String verificationType = InnerAPI.getAccountManager()
                            .validationType();
                    Intent intent = ConfirmVerificationActivity.getIntent(mActivity,
                            parsedNumber,
                            mMobileNumber,
                            mCountryCode,
                            mSelectedCountry.getIsdCode(),
                            digits,
                            verificationType);
                    // These are the keys onViewCreated reads back while an OTP is pending, holding
                    // the same values as this intent.
                    ZalteriaPreferenceUtil.getInstance()
                            .setStringValue("full_mobile_number_pre_validation", parsedNumber);
                    ZalteriaPreferenceUtil.getInstance()
                            .setStringValue("mobile_number_pre_validation", mMobileNumber);
                    ZalteriaPreferenceUtil.getInstance()
                            .setStringValue("country_code_pre_validation", mCountryCode);
                    ZalteriaPreferenceUtil.getInstance()
                            .setStringValue("country_isd_code_pre_validation",
                                    mSelectedCountry.getIsdCode());
                    mActivity.startActivityForResult(intent, REQUEST_CODE_FOR_VERIFICATION_SCREEN);
                }
            });
        }
    }
}
