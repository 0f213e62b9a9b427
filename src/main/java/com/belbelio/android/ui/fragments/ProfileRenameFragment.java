/*
 * Renames the active SDK profile in place. After a name is entered that is non-empty and not a
 * duplicate, a confirmation dialog is shown. Accepting it calls updateProfileName on that profile
 * and finishes the host; no result intent is set. The update button and the Enter or D-pad-centre
 * key each run the same validation in their own copy of the code, so a change to one must be made
 * in the other. The keyboard is requested in onResume and again 100 ms after onViewCreated, and
 * hidden in onPause.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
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
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

public class ProfileRenameFragment extends BaseFragment {
	private ZalteriaEditText mRenameEt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Read once when the view is built; every later rename acts on this captured profile
		// object.
		final ZKProfile currentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
		View view = inflater.inflate(R.layout.fragment_profile_rename, null);
		mRenameEt = view.findViewById(R.id.profile_rename);

		// Pre-fills the field with the current name so that the user edits it rather than retyping
		// it.
		mRenameEt.setText(currentProfile.getProfileName());

		ZalteriaButton updateButton = view.findViewById(R.id.update_button);
		ZalteriaButton cancelButton = view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					// Finishes without renaming; nothing is sent back to the caller.
					mActivity.finish();
				}
			}
		});

		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Final so that the confirmation callback can use it after the dialog closes.
				final String profileName = mRenameEt.getText().toString();

				// An empty field shows an inline error. The duplicate check gets the current
				// profile and the trimmed name, while the untrimmed text is what gets saved: "
				// Home " is checked as "Home" but stored as " Home ".
				if (TextUtils.isEmpty(profileName)) {
					mRenameEt.setError(Utility.getStringResource(R.string.RENAME_Enter_profile_name));
				} else if (Utility.isDuplicateProfileName(currentProfile, profileName.trim())) {
					DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.RENAME_Duplicate_profile_name_msg));
				} else {
					// The rename happens only in the positive-button callback; the cancel label is
					// passed with a null listener.
					DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.PROFILE_RENAME_confirmation_msg), Utility.getStringResource(R.string.RENAME_Rename_text), new ZalteriaDialog.OnPositiveButtonClickListener() {
						@Override
						public void onClick() {
							// Changes the profile through the SDK and then closes the screen; the
							// caller receives no result data.
							currentProfile.updateProfileName(profileName);
							if (mActivity != null)
								mActivity.finish();

						}
					}, Utility.getStringResource(R.string.COMMON_cancel), null);

				}
			}
		});

		Context context = mActivity;
		// The button's flat background colour is built from the activity context.
		Utility.setBackground(updateButton, new ZalteriaColorButton(context, context.getResources().getColor(R.color.color_button_color)).getFlatDrawable());
		mRenameEt.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {

					// The same checks and confirmation as the update button; keep the two blocks
					// in step.
					final String profileName = mRenameEt.getText().toString();

					if (TextUtils.isEmpty(profileName)) {
						mRenameEt.setError(Utility.getStringResource(R.string.RENAME_Enter_profile_name));
					} else if (Utility.isDuplicateProfileName(currentProfile, profileName.trim())) {
						DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.RENAME_Duplicate_profile_name_msg));
					} else {
						DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.PROFILE_RENAME_confirmation_msg), Utility.getStringResource(R.string.RENAME_Rename_text), new ZalteriaDialog.OnPositiveButtonClickListener() {
							@Override
							public void onClick() {
								currentProfile.updateProfileName(profileName);
								if (mActivity != null)
									mActivity.finish();

							}
						}, Utility.getStringResource(R.string.COMMON_cancel), null);

					}
					// Returning true consumes the key, so the edit text does not also handle Enter
					// on its own.
					return true;
				}
				return false;
			}
		});


		return view;
	}

	private void hideKeypad() {
		if (mRenameEt != null && mActivity != null) {
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mRenameEt.getWindowToken(), 0);
		}
	}

	private void openKeyPad(Context context) {
		if (mRenameEt != null && context != null) {

			mRenameEt.requestFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mRenameEt, InputMethodManager.SHOW_FORCED);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with openKeyPad in onResume: the keyboard is hidden on leaving and requested again
		// on return.
		hideKeypad();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks for the keyboard on every resume, not only on first display.
		openKeyPad(getActivity());
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		// Posted with a 100 ms delay so the focus and keyboard request run after the view has been
		// attached; onResume asks for the keyboard as well.
		mRenameEt.postDelayed(new Runnable() {
			@Override
			public void run() {
				mRenameEt.requestFocus();

				Utility.showKeyboard(mRenameEt.getContext(), mRenameEt);
			}
		}, 100);

	}
}
