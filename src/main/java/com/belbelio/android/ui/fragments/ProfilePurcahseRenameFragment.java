/*
 * Edits a profile name taken from the "name" argument. Once the name is non-empty and not a
 * duplicate, it is returned to the calling activity with RESULT_OK under "name"; this fragment
 * does not save it. The update button and the Enter or D-pad-centre key both go through
 * handleProfileName. Cancel finishes without setting a result, so the caller gets RESULT_CANCELED.
 * The keyboard is shown 500 ms after the view is created and hidden in onPause.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelio.android.R;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;

public class ProfilePurcahseRenameFragment extends BaseFragment {
	private ZalteriaEditText mRenameEt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Requires arguments to be set; the name is final so the listeners below can compare
		// against it.
		final String profileName = getArguments().getString("name");
		View view = inflater.inflate(R.layout.fragment_profile_rename, null);
		mRenameEt = view.findViewById(R.id.profile_rename);

		mRenameEt.setText(profileName);
		mRenameEt.requestFocus();
		ZalteriaButton updateButton = view.findViewById(R.id.update_button);
		ZalteriaButton cancelButton = view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller receives the default RESULT_CANCELED
				// and no name.
				if (mActivity != null) {
					mActivity.finish();
				}
			}
		});

		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newProfileName = mRenameEt.getText().toString();

				handleProfileName(profileName, newProfileName);
			}
		});

		Utility.setBackground(updateButton, new ZalteriaColorButton(mActivity, mActivity.getResources().getColor(R.color.color_button_color)).getFlatDrawable());
		mRenameEt.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {

					// The same path as the update button, so both ways of confirming apply the
					// same checks.
					String newProfileName = mRenameEt.getText().toString();
					handleProfileName(profileName, newProfileName);

					// Returning true consumes the key, so the edit text does not also handle Enter
					// on its own.
					return true;
				}
				return false;
			}
		});


		return view;
	}

	/**
	 * Empty text shows an inline error on the field. The duplicate check uses the trimmed name,
	 * but the untrimmed text is what gets sent back: " Work " is checked as "Work" and returned as
	 * " Work ".
	 */
	private void handleProfileName(String old, String profileName) {
		if (TextUtils.isEmpty(profileName)) {
			mRenameEt.setError(Utility.getStringResource(R.string.RENAME_Enter_profile_name));
		} else if (Utility.isDuplicateProfileName( profileName.trim())) {
			// A duplicate shows an alert and keeps the screen open so the user can edit again.
			DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.RENAME_Duplicate_profile_name_msg));
		} else {
			sendProfileName(profileName);
		}
	}

	private void hideKeypad() {
		if (mRenameEt != null && mActivity != null) {
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mRenameEt.getWindowToken(), 0);
		}
	}

	private void openKeyPad(Context context) {
		if (mRenameEt != null && context != null) {
			ZVLog.d("MMM", "openKeyPad");
			mRenameEt.requestFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mRenameEt, InputMethodManager.SHOW_FORCED);
		}
	}

	private void sendProfileName(String profileName) {
		Intent intent = new Intent();
		intent.putExtra("name", profileName);
		// The result must be set before finish() for the caller to receive it.
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard when the screen loses the foreground, so it does not stay up
		// over the next screen.
		hideKeypad();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ZVLog.d("ProfileName", "onViewCreated going to show keypad");
		// Posted with a 500 ms delay so that the focus and keyboard request run after the view has
		// been attached and laid out.
		mRenameEt.postDelayed(new Runnable() {
			@Override
			public void run() {
				mRenameEt.requestFocus();

				ZVLog.d("ProfileName", "onViewCreated Opening Keypad");

				Utility.showKeyboard(mRenameEt.getContext(), mRenameEt);
			}
		}, 500);


	}
}
