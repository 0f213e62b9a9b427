/*
 * Collects the verification code for a phone-number change and submits it as soon as the entered
 * length equals the expected digit count. That count comes from the arguments and picks the input:
 * a PinView for six digits or fewer, a plain EditText above six. A background thread counts down
 * once a second and posts a shared Runnable that updates the timer label and, once the count runs
 * out, enables the voice-validation button. Voice validation asks the account manager for a new
 * code and may change the digit count. A successful validation shows the new number and finishes
 * the activity with RESULT_OK.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.ErrorHandlerUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.PinView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZKAccountManager;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZalteriaSDK;

public class MyProfilePinCodeFragment extends BaseFragment {

	private EditText mEtVerificationCode;
	private ZalteriaButton mVoiceValidationButton;
	private PinView pinView;

	private ZKAccountManager accountManager;
	private int digits;
	/**
	 * Shared by the timer thread and the UI thread. The thread decrements before its first post,
	 * so the first label reads 30 s. onDetach sets it to -1 to stop the loop.
	 */
	private int timerCount = 31;
	private ZalteriaTextView mTimerTv;
	/**
	 * Static, so all instances share it. The delayed focus request and every timer tick are posted
	 * through it.
	 */
	static Handler myHandler = new Handler();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		accountManager = ZalteriaSDK.getAccountManager();
		startTimerTask();
	}

	@Override
	public void onCreate(Bundle bundle) {
		setHasOptionsMenu(true);
		super.onCreate(bundle);
		Bundle arguments = getArguments();
		if (arguments != null) {
			// The default of 4 applies only when a bundle exists without the key. With no
			// arguments at all, digits stays 0.
			digits = arguments.getInt("digits", 4);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = layoutInflater;
		View layoutView = mLayoutInflater.inflate(R.layout.myprofile_pincode_fragment_layout, null);
		initLayout(layoutView);
		// Runs half a second later and does nothing if the fragment is no longer attached to an
		// activity.
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Activity activity = (Activity) getActivity();
				if (activity == null)
					return;
				try {
					if (digits > 6)
						mEtVerificationCode.requestFocus();
					else
						pinView.requestFocus();
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The request targets whichever input initLayout made visible.
					if (imm != null)
						imm.showSoftInput(digits > 6 ? mEtVerificationCode : pinView, InputMethodManager.SHOW_IMPLICIT);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			}
		}, 500);
		return layoutView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		synchronized (this) {
			// Uses the same lock as the timer thread, so its inner check sees -1 and breaks before
			// decrementing again.
			timerCount = -1;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		BaseActivity mActivityInstance = (BaseActivity) mActivity;
		mActivityInstance.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mActivityInstance.setCustomTitle(Utility.getStringResource(R.string.PROFILE_CHANGEPHONE_step2_title));
		mActivityInstance.getSupportActionBar().setIcon(Utility.getResource().getDrawable(R.drawable.statusbar_icon));
	}

	private void initLayout(View layoutView) {

		pinView = (PinView) layoutView.findViewById(R.id.secondPinView);
		pinView.setTextColor(mActivity.getResources().getColor(R.color.text_color));
		pinView.setLineColor(mActivity.getResources().getColor(R.color.list_divider_color));
		// The item count is set before choosing which input is visible. CommonCallBack sets it
		// again when the server returns a new count.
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

		mEtVerificationCode = (EditText) layoutView.findViewById(R.id.myprofile_pincode_edittext);
		mVoiceValidationButton = (ZalteriaButton) layoutView.findViewById(R.id.myprofile_VoiceValidationbtn);

		ZalteriaColorButton backgroundColorDrawable = new ZalteriaColorButton(mActivity);
		Utility.setBackground(mVoiceValidationButton, backgroundColorDrawable.getDrawable());

		mTimerTv = (ZalteriaTextView) layoutView.findViewById(R.id.myprofile_tvtime);

		// The same above-six threshold is checked in the focus runnable, onClickVoiceValidation,
		// sendPinCode, the text watcher and CommonCallBack, so all of them must agree.
		if (digits > 6) {
			pinView.setVisibility(View.GONE);
			mEtVerificationCode.setVisibility(View.VISIBLE);
		} else {
			pinView.setVisibility(View.VISIBLE);
			mEtVerificationCode.setVisibility(View.GONE);
			pinView.setFocusable(true);
			pinView.setFocusableInTouchMode(true);

		}

		// One watcher serves both inputs. It decides from digits, not from which view fired, whose
		// text to measure.
		mEtVerificationCode.addTextChangedListener(editTextWatcher);
		pinView.addTextChangedListener(editTextWatcher);
		mVoiceValidationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onClickVoiceValidation();
			}
		});

		// The timer label and voice button are shown only when the SDK allows voice validation.
		// The button is enabled by the timer runnable once the countdown ends.
		if (!ZalteriaSDK.getAccountManager().canShowVoiceValidation()) {
			mTimerTv.setVisibility(View.GONE);
			mVoiceValidationButton.setVisibility(View.GONE);
		}else {
			mTimerTv.setVisibility(View.VISIBLE);
			mVoiceValidationButton.setVisibility(View.VISIBLE);
		}
	
	}	

	private void onClickVoiceValidation() {
		if (digits > 6) {
			Utility.hideKeyboard(mActivity, mEtVerificationCode);
		} else {
			Utility.hideKeyboard(mActivity, pinView);
		}
		ProgressBarUtil.showProgressDialog(mActivity);
		CommonCallBack commonCallback = new CommonCallBack();
		// The current digit count is passed along, and CommonCallBack receives the digit count to
		// use from then on.
		accountManager.makeVVChangeSIMNumber(digits, commonCallback);

	}

	private void sendPinCode() {
		// Reads the EditText first, then replaces the value with the PinView text when digits is
		// six or fewer.
		String securityCode = mEtVerificationCode.getText().toString().trim();
		if (digits <= 6) {
			securityCode = pinView.getText().toString().trim();
		}
		if (digits > 6) {
			Utility.hideKeyboard(mActivity, mEtVerificationCode);
		} else {
			Utility.hideKeyboard(mActivity, pinView);
		}
		ProgressBarUtil.showProgressDialog(mActivity);
		SendOtpCallback sendOtpCallback = new SendOtpCallback();
		ZalteriaSDK.getAccountManager().validateChangingPhoneNumber(securityCode, sendOtpCallback);
	}

	/**
	 * The SDK may call back off the UI thread, so every view change goes through runOnUiThread.
	 * onError marks the result as cancelled, and a later success overrides it with RESULT_OK.
	 */
	private class SendOtpCallback implements ZKCallbacks.ZKCommonCallback {

		@Override
		public void onError(int errorCode, String message) {
			mActivity.setResult(Activity.RESULT_CANCELED);
			showErrorMessage(ErrorHandlerUtil.getErrorMessage(errorCode));
		}

		@Override
		public void onSuccess() {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ProgressBarUtil.dismissProgressDialog();
					// Both inputs stop taking focus, so no further typing can start another
					// submission while the dialog is shown.
					mEtVerificationCode.setFocusable(false);
					pinView.setFocusable(false);
					String changedNumber = ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();
					// The registered number is shown with a leading "+" in the success message.
					String message = getString(R.string.CHANGE_NUMBER_success_message, "+" + changedNumber);
					DialogUtil.showAlert(mActivity, message, new ZalteriaDialog.OnPositiveButtonClickListener() {
						
						@Override
						public void onClick() {
							Intent resultIntent = mActivity.getIntent();
							mActivity.setResult(Activity.RESULT_OK, resultIntent);
							mActivity.finish();
						}
					});
				}
			});
		}
	}

	private void showErrorMessage(final String message) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ProgressBarUtil.dismissProgressDialog();
				DialogUtil.showAlert(mActivity, message);
			}
		});
	}

	/**
	 * Handles the voice-validation request. On success it swaps in the returned digit count and
	 * rebuilds the input choice to match it.
	 */
	private class CommonCallBack implements ZKCallbacks.ZKGenericCallback<Integer> {
		@Override
		public void onError(int errorCode, String message) {
			showErrorMessage(ErrorHandlerUtil.getErrorMessage(errorCode));
		}

		@Override
		public void onSuccess(final Integer digitsNumber) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Changing digits switches inputs. For example, going from 4 to 8 hides the
					// PinView and shows the EditText, and the watcher then waits for 8 characters.
					digits = digitsNumber;
					ProgressBarUtil.dismissProgressDialog();
					String voiceValidationSuccessful = Utility.getStringResource(R.string.SMSCODE_voice_validation_api_successful);
					DialogUtil.showAlert(mActivity, voiceValidationSuccessful);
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
				}
			});
		}
	}

	private final TextWatcher editTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String otpCode = mEtVerificationCode.getText().toString().trim();
			if (digits <= 6) {
				otpCode = pinView.getText().toString().trim();
			}
			// With digits 4, typing the fourth character into the PinView makes the length 4 and
			// submits. Deleting and retyping that character submits again, because each change
			// that reaches the full length triggers sendPinCode.
			if (otpCode.length() == digits) {
				sendPinCode();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Reads timerCount when it runs, not when it was posted. Values 30 down to 1 show "N s", while
	 * 0 and -1 hide the label and enable the button.
	 */
	private final Runnable runnable = new Runnable() {
		public void run() {
			if (timerCount> 0) {
				mTimerTv.setText(timerCount + " s");
			} else {
				mTimerTv.setVisibility(View.INVISIBLE);
				mVoiceValidationButton.setEnabled(true);
			}
		}

	};

	private void startTimerTask() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This test runs outside the lock, so the count is checked again inside before
				// decrementing. Starting at 31, the loop posts 32 ticks and exits after the count
				// reaches -1.
				while (timerCount >= 0) {
					synchronized (MyProfilePinCodeFragment.this) {
						if (timerCount < 0)
							break;
						timerCount--;
					}
					// The post comes after the lock is released. The UI update therefore runs on
					// the Handler's thread while this thread sleeps.
					myHandler.post(runnable);
					try {
						// An interrupt is only printed. The loop goes on until timerCount drops
						// below zero.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

}
