/*
 * Lets the user change the account's phone number. When the view is created, the SDK is asked for
 * a likely country from the IP address, falling back to UK, +44, GB on error, and its flag and ISD
 * code are shown; CountrySelectionActivity can replace that choice. Continue is enabled once the
 * field has non-blank text. Pressing it parses the number with libphonenumber against the chosen
 * country: a valid number goes straight to changePhoneNumber, and an invalid one raises a yes/no
 * alert whose yes submits it anyway. On success the pin code screen opens, and a RESULT_OK from it
 * finishes the host activity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belbelio.android.R;
import com.belbelio.android.ui.activity.CountrySelectionActivity;
import com.belbelio.android.ui.activity.MyProfilePinCodeActivity;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.ErrorHandlerUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.model.Country;

public class ChangeMobileNumberFragment extends BaseFragment {

	private ZalteriaButton mBtContinue;
	private ZalteriaEditText mETMobileNumber;
	private View mCountryCodeView;
	private ImageView mImgCountryCode;
	private ZalteriaTextView mTvCountryCode;
	/**
	 * Null until a country arrives; the lookup callbacks fill it only while it is still null, so a
	 * country the user picked first is kept.
	 */
	private Country mSelectedCountry = null;
	/**
	 * One request code serves both the country picker and the pin code screen; onActivityResult
	 * tells them apart by result code.
	 */
	private final int REQUEST_CODE_FOR_VERIFICATION_SCREEN = 10;
	/**
	 * Digit count sent to changePhoneNumber; it starts at 6 and is replaced by the value the SDK
	 * returns on success.
	 */
	private int digits = 6;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.activity_change_mobile_number, null);

        mCountryCodeView = parentView.findViewById(R.id.ll_country_code);
        mImgCountryCode = (ImageView) parentView.findViewById(R.id.img_country_flag);
        mTvCountryCode = (ZalteriaTextView) parentView.findViewById(R.id.tv_country_code);
        mBtContinue = (ZalteriaButton) parentView.findViewById(R.id.btn_continue);

        ZalteriaColorButton background = new ZalteriaColorButton(mActivity);
        Utility.setBackground(mBtContinue, background.getDrawable());

        mETMobileNumber = (ZalteriaEditText) parentView.findViewById(R.id.tv_mobile_number);
        mETMobileNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only checks for non-blank input, for example "  " trims to empty and disables
                // the button while "7" enables it; the format is checked on click.
                mBtContinue.setEnabled(mETMobileNumber.getText().toString().trim().length() >= 1);

            }
        });

        mCountryCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CountrySelectionActivity.class);
                // The picker's answer is recognised by the result code INTENT_COUNTRY_SELECT, not
                // by this request code.
                startActivityForResult(intent, REQUEST_CODE_FOR_VERIFICATION_SCREEN);
            }
        });

        mBtContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickContinuueBtn();
            }

        });


        return parentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateHomeUpWithIcon(Utility.getResource().getDrawable(R.drawable.statusbar_icon));
        // Each lookup callback dismisses this dialog, but only while mActivity is non-null.
        ProgressBarUtil.showProgressDialog(requireContext());
        ZalteriaSDK.getAccountManager().getProbableCountryBasedOnIPAddress(new ZKCallbacks.ZKGenericCallback<Country>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Activity activity = mActivity;
                if (activity != null) {
                    // The UI thread is needed because the callback updates views.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBarUtil.dismissProgressDialog();
                            // Fallback country when the IP lookup fails; the keyboard is not
                            // opened on this path.
                            Country currentCountry = new Country();
                            currentCountry.setName("UK");
                            currentCountry.setIsdCode("44");
                            currentCountry.setCountryCode("GB");
                            if (mSelectedCountry == null) {
                                mSelectedCountry = currentCountry;
                            }
                            updateCountryDetails();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(Country country) {
                Activity activity = mActivity;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBarUtil.dismissProgressDialog();
                            if (mSelectedCountry == null) {
                                mSelectedCountry = country;
                            }
                            updateCountryDetails();
                            openKeypad();
                        }
                    });
                }
            }
        });
    }

	private void updateCountryDetails() {
		if (mSelectedCountry != null) {
			mImgCountryCode.setImageResource(Utility.getFlagResource(mSelectedCountry.getCountryCode()));
			// The ISD code gets a plus sign, for example 44 is shown as +44.
			mTvCountryCode.setText("+" + mSelectedCountry.getIsdCode());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result carrying INTENT_COUNTRY_SELECT counts as a country pick, with the Country
		// read from the serializable "country" extra.
		if (resultCode == SelectCountryFragment.INTENT_COUNTRY_SELECT) {
			mSelectedCountry = (Country) data.getSerializableExtra("country");
			updateCountryDetails();

		} else if (requestCode == REQUEST_CODE_FOR_VERIFICATION_SCREEN && resultCode == Activity.RESULT_OK) {
			// RESULT_OK from the pin code screen ends the flow: the keyboard is hidden and the
			// host activity finishes.
			Utility.hideKeyboard(mActivity, mETMobileNumber);
			mActivity.finish();
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onDetach() {
		super.onDetach();
		Utility.hideKeyboard(mActivity, mETMobileNumber);
	}

	@Override
	public void onPause() {
		super.onPause();
		Utility.hideKeyboard(mActivity, mETMobileNumber);
	}

	private void onClickContinuueBtn() {
		String parsedNumber = null;

		// Needs a country already chosen, either from the IP lookup or from the picker.
		String countryIsoCode = mSelectedCountry.getCountryCode();
		// modify region code, if the user changes it explicitly, the new
		// region should be used for parsing

		String srcPhoneNumber = mETMobileNumber.getText().toString();
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		boolean isValidNumber = false;
		String parsedCountryIsoCode = null;

		try {
			// The selected country is the default region for numbers without a plus prefix; for
			// example 07700 900123 under GB is formatted in E164 as +447700900123.
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(srcPhoneNumber, countryIsoCode);
			isValidNumber = phoneUtil.isValidNumber(phoneNumber);
			parsedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
			// A number typed with its own prefix takes that region, for example +33 under GB gives
			// FR; an empty region falls back to the selected country.
			parsedCountryIsoCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
			if (TextUtils.isEmpty(parsedCountryIsoCode)) {
				parsedCountryIsoCode = countryIsoCode;
			}
		} catch (NumberParseException e) {
		}
		// If parsing threw, isValidNumber stays false and both parsed values stay null, so the
		// alert path falls back to the raw text and the selected country.
		if (isValidNumber) {
			ZVLog.d("MMM", "onClickContinuueBtn " + countryIsoCode + " parsedCountryIsoCode " + parsedCountryIsoCode);
			changeMobileNumber(parsedCountryIsoCode, parsedNumber);
		} else {
			
			String message = Utility.getStringResource(R.string.PROFILE_CHANGEPHONE_phone_number_format_warning);
			String yesString = Utility.getStringResource(R.string.COMMON_yes);
			String noString = Utility.getStringResource(R.string.COMMON_no);
			// Answering yes on the alert submits the number unchanged; answering no does nothing.
			OnClickDoneInValidNumber invalidNumberListener = new OnClickDoneInValidNumber(
					parsedCountryIsoCode != null ? parsedCountryIsoCode : countryIsoCode,
					parsedNumber != null ? parsedNumber : srcPhoneNumber);
			DialogUtil.showAlert(mActivity, message, yesString, invalidNumberListener, noString,null);
		}
	}

	private void openKeypad() {
		// Called from inside runOnUiThread, so the Handler posts to the main looper; the 100 ms
		// delay lets the focus request follow the view updates.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Skips the work if the fragment was detached during the delay.
				if (getActivity() == null)
					return;
				mETMobileNumber.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mETMobileNumber, InputMethodManager.SHOW_FORCED);
			}
		}, 100);

	}

	private void changeMobileNumber(String countryIsoCode, String mobileNumber) {

			ProgressBarUtil.showProgressDialog(mActivity);
			// Sends 6 the first time, and later the digit count returned by an earlier success.
			ZalteriaSDK.getAccountManager().changePhoneNumber(mobileNumber, countryIsoCode, digits,
					new ChangeNumberCallback(mobileNumber));

	}

	private class ChangeNumberCallback implements ZKCallbacks.ZKGenericCallback<Integer> {

		private final String mMobileNumber;

		private ChangeNumberCallback(String mobileNumber) {
			this.mMobileNumber = mobileNumber;
		}

		@Override
		public void onError(int errorCode, final String errorMessage) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String err;
					// A 409 code takes precedence; otherwise two known server messages are matched
					// case-insensitively, and anything else gets the generic text for the code.
					if (errorCode == 409) {
						err = Utility.getStringResource(R.string.CHANGE_NUMBER_error_already_exits);
					} else {

						if (errorMessage != null && errorMessage.length() > 0) {
							if ("Phone number already in use".equalsIgnoreCase(errorMessage)) {
								err = Utility.getStringResource(R.string.CHANGE_NUMBER_error_already_exits);
							} else if ("Invalid phone number".equalsIgnoreCase(errorMessage)) {
								err = Utility.getStringResource(R.string.CHANGE_NUMBER_error_invalid_number);
							} else {
								err = ErrorHandlerUtil.getErrorMessage(errorCode);
							}
						} else {
							err = ErrorHandlerUtil.getErrorMessage(errorCode);
						}
					}

					// The progress dialog is closed before the error alert is shown.
					ProgressBarUtil.dismissProgressDialog();
					DialogUtil.showAlert(mActivity, err);
				}
			});
		}

		@Override
		public void onSuccess(Integer digit) {

			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
                    // Keeps the returned digit count so a later resubmission sends it, and passes
                    // it to the pin code screen.
                    digits = digit;
				    ProgressBarUtil.dismissProgressDialog();
                    Intent intent = new Intent(mActivity, MyProfilePinCodeActivity.class);
                    intent.putExtra("MOBILE_NUMBER", mMobileNumber);
                    intent.putExtra("digits",digits);
                    // The pin code screen's RESULT_OK is handled in onActivityResult, which
                    // finishes the activity.
                    startActivityForResult(intent, REQUEST_CODE_FOR_VERIFICATION_SCREEN);
				}
			});
		}
	}

	/**
	 * Positive action of the invalid-number alert; it submits the number and region as they were
	 * given.
	 */
	private class OnClickDoneInValidNumber implements ZalteriaDialog.OnPositiveButtonClickListener {

		private final String mCountryCode;
		private final String mMobileNumber;

		public OnClickDoneInValidNumber(String countryCode, String mobileNumber) {
			this.mCountryCode = countryCode;
			this.mMobileNumber = mobileNumber;
		}

		@Override
		public void onClick() {
			changeMobileNumber(mCountryCode, mMobileNumber);
		}
	}
}
