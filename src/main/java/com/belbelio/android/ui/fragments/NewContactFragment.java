/*
 * Collects a first name, last name, mobile number and optional photo, then writes them as a new
 * contact through Utility.saveContact. The number can be prefilled from the "number" argument
 * built by getExtraBundle. The save button is enabled only while the number field holds a
 * non-blank value. A photo comes from CropImageActivity, arriving either as a "file" extra in
 * onActivityResult or through a local "image" broadcast. Both paths set mImageUrl and
 * mContactPhotoAdded, which survive recreation because the instance is retained. Photo permissions
 * are requested with code 503, and the crop screen starts once onRequestedPermissionsResult finds
 * none still missing.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.CropImageActivity;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.jaltebex.VykeApplication;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class NewContactFragment extends BaseFragment implements View.OnClickListener, BaseFragment.OnPermissionRequestCallbackListener {
	private ZalteriaEditText mFirstNameEt;
	private ZalteriaEditText mLastNameEt;
	private ZalteriaEditText mMobileNumberEt;
	private ZalteriaButton mSaveBtn;
	private ZalteriaRoundImageView mUserImage;
	private ScrollView mScrollView;
	/**
	 * Path of the chosen photo as received; it stays with the retained instance so initLayout can
	 * show the photo again after the view is rebuilt.
	 */
	private String mImageUrl;
	
	/**
	 * True once a photo has arrived; saveContact converts the image view's bitmap only when this
	 * is set, otherwise no picture is stored.
	 */
	private boolean mContactPhotoAdded;

	/**
	 * Minimum trimmed length of the number that enables saving; with 1, any single non-space
	 * character is enough.
	 */
	private final int MOBILENO_MIN_LENGTH = 1;

    /**
     * Request code that links startActivityForImage to the check in onActivityResult.
     */
    private static final int GET_IMAGE_REQ_CODE = 362;
    private static final String INTENT_NUMBER = "number";

	private String autoFillNumber = null;

	private TextWatcher editTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}  
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Reads the number field rather than s; this watcher is attached only to that field.
			// Example: "  " trims to length 0 and disables the button, while " 5" trims to "5" and
			// enables it.
			if (mMobileNumberEt.getText().toString().trim().length() >= MOBILENO_MIN_LENGTH) {
				mSaveBtn.setEnabled(true);
				mSaveBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_btn_text_color));
			} else {
				mSaveBtn.setEnabled(false);
				mSaveBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
			}

		}

	};

	/**
	 * The number stored here is read in onAttach and copied into the number field by initLayout.
	 */
	public static Bundle getExtraBundle(final String number) {
	Bundle bundle = new Bundle();
	bundle.putString(INTENT_NUMBER, number);

	return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mImageUrl and mContactPhotoAdded across configuration
		// changes, and initLayout relies on them to restore the photo.
		setRetainInstance(true);
	}

/**
 * Second delivery path for the cropped image; unlike onActivityResult, it replaces any photo
 * already chosen.
 */
private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
  @Override
  public void onReceive(Context context, Intent intent) {
      ZVLog.d("MM", "Broadcast received");
      if (intent != null && intent.hasExtra("file")) {
          mImageUrl = intent.getStringExtra("file");
          mUserImage.setImageURI(Uri.parse(mImageUrl));
          mContactPhotoAdded = true;
      }

    }
};


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle arguments = getArguments();
		if (arguments != null) {
			autoFillNumber = arguments.getString(INTENT_NUMBER);
		}

		// Registered here and unregistered in onDestroy; the arguments are read first, so
		// autoFillNumber is set before onCreateView calls initLayout.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
								new IntentFilter("image"));
		setPermissionListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		this.mLayoutInflater = inflater;
		View retVal = mLayoutInflater.inflate(R.layout.new_contact_layout, null);

		initLayout(retVal);
		// The keyboard is forced open on the first name only on first creation, not after a
		// restore.
		if(savedInstanceState == null) {

			openKeyPad(mFirstNameEt,mActivity);

		}
        return retVal;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void initLayout(View view) {
		mFirstNameEt = (ZalteriaEditText) view.findViewById(R.id.new_contact_first_name);
		mScrollView=(ScrollView)view.findViewById(R.id.new_contact_layout_main_container);
		mLastNameEt = (ZalteriaEditText) view.findViewById(R.id.new_contact_last_name);
		mMobileNumberEt = (ZalteriaEditText) view.findViewById(R.id.new_contact_mobile_number);
		// Only these two fields scroll the form when they gain focus.
		setFocusChangeListener(mLastNameEt);
		setFocusChangeListener(mMobileNumberEt);

		// The watcher is added later, so setting text here does not toggle the button; the block
		// below enables it directly.
		if (!TextUtils.isEmpty(autoFillNumber)) {
			mMobileNumberEt.setText(autoFillNumber);
		}
		
		mSaveBtn = (ZalteriaButton) view.findViewById(R.id.new_contact_layout_savebtn);
		if (!TextUtils.isEmpty(autoFillNumber)) {
			mSaveBtn.setEnabled(true);
		} else {
			mSaveBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
		}

		ZalteriaColorButton drawable = new ZalteriaColorButton(mActivity, mActivity.getResources().getColor(R.color.color_button_color));
		Utility.setBackground(mSaveBtn, drawable.getFlatDrawable());

		mUserImage = (ZalteriaRoundImageView) view.findViewById(R.id.edit_image_header_contactImage);
		// Restores the photo when the view is rebuilt for a retained instance that had already
		// received one.
		if (mContactPhotoAdded && !TextUtils.isEmpty(mImageUrl)) {
			mUserImage.setImageURI(Uri.parse(mImageUrl));
		}
		mMobileNumberEt.addTextChangedListener(editTextWatcher);
			
		mSaveBtn.setOnClickListener(this);
		mUserImage.setOnClickListener(this);

	}

	private boolean saveContact() {
		// If the contacts permission check fails, nothing is saved, and returning false keeps the
		// user on this screen.
		if (!PermissionUtil.hasContactsReadPermission(getActivity(), 20)) {
			return false;
		}
		byte[] picBytes = null;
		if (mContactPhotoAdded) {
			// The cast expects a BitmapDrawable in the image view; its bitmap is encoded as PNG
			// bytes for the contact photo.
			BitmapDrawable draw = (BitmapDrawable) mUserImage.getDrawable();
			if (draw != null) {
				Bitmap bitmap = draw.getBitmap();
				ByteArrayOutputStream blob = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
				picBytes = blob.toByteArray();
			}
		}
		return Utility.saveContact(mActivity.getContentResolver(), mFirstNameEt.getText().toString(),
				mLastNameEt.getText().toString(), mMobileNumberEt.getText().toString(), picBytes);
	}

	private void setFocusChangeListener(final View v) {
		v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					// Scrolls down by one row height each time either field gains focus.
					mScrollView.smoothScrollBy(0, (int) Utility.getResource().getDimension(R.dimen.new_contact_layout_data_container_row_height));
				}
			}
		});
	}

    private void startActivityForImage(){
        startActivityForResult(new Intent(getActivity(),
                CropImageActivity.class), GET_IMAGE_REQ_CODE);
    }

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.new_contact_layout_savebtn) {
			// On success, a MainMenuItemsActivity host shows the contact directly, and any other
			// host gets a refresh broadcast and is finished; on failure, nothing changes.
			if (saveContact()) {
				if (mActivity instanceof MainMenuItemsActivity) {
					((MainMenuItemsActivity) mActivity).showLastSelectedContact();
				} else {
					Intent refreshContact = new Intent("com.belbelio._new_contact");
					LocalBroadcastManager.getInstance(VykeApplication.getApplication()).sendBroadcast(refreshContact);
					getActivity().finish();
				}
			}
		} else if (view.getId() == R.id.edit_image_header_contactImage) {
            // Requests only the photo permissions still missing; when none are missing, the crop
            // screen opens at once.
            List<String> permissionsNeeded = PermissionUtil.getPhotoPermissions(getActivity());
            if (!permissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(getActivity(), permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 503);
            } else {
                startActivityForImage();
            }
        }
	}
	/**
	 * Does nothing without an activity or a focused view; otherwise it hides the keyboard from
	 * that view's window.
	 */
	public void hideKeypad() {
		if(mActivity==null) {
			return;
		}
		View view = mActivity.getCurrentFocus();
		if(view ==null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager)	mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GET_IMAGE_REQ_CODE) {
            // Takes the result only when no path is held yet, so a path set earlier, for instance
            // by the broadcast, is kept.
            if (TextUtils.isEmpty(mImageUrl)) {
                if (data != null && data.hasExtra("file")) {
                    mImageUrl = data.getStringExtra("file");
                    mUserImage.setImageURI(Uri.parse(mImageUrl));
                    mContactPhotoAdded = true;
                }
            }
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			// Up/home finishes the host activity.
			getActivity().finish();
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the keyboard, then unregisters the receiver added in onAttach.
		hideKeypad();
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
	}

    @Override
    public void onRequestedPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        List<String> permissionsNeeded;
        switch (requestCode) {
            case 503:
                // Re-reads which permissions are still missing instead of reading grantResults;
                // the crop screen opens only when all are granted, and other request codes are
                // ignored.
                permissionsNeeded = PermissionUtil.getPhotoPermissions(getActivity());
                if (permissionsNeeded.isEmpty()) {
                    startActivityForImage();
                }
                break;
        }
    }

	public void openKeyPad(View v,Context c) {
		// Does nothing if the view or the context is null; SHOW_FORCED keeps the keyboard shown
		// until it is hidden explicitly.
		if(v!=null && c!=null) {
			v.requestFocus();
			InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		}
	}
	
}
