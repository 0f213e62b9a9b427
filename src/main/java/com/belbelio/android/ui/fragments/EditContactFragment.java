/*
 * Lets the user edit one stored contact's first name, family name, identifier values and photo,
 * then writes the changes back. onAttach loads the contact by the id in the arguments and finishes
 * the host activity when none is found; onCreateView builds the screen through initLayout and
 * populateContactRows, which add the two name rows first and then one row per identifier. Each
 * row's text is mirrored into a SparseArray keyed by row position, so getRowLayout and the saved
 * instance state can restore typed text. A new photo path arrives either as a local "image"
 * broadcast or as the crop activity's result. saveContact compares each row with the value stored
 * in its tag and sends only the changed identifiers.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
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
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EditContactFragment extends BaseFragment implements View.OnClickListener, BaseFragment.OnPermissionRequestCallbackListener {

    /**
     * Argument key for the contact id. getBundle writes it and onAttach reads it with getLong,
     * which yields 0 when the key is absent.
     */
    private static final String BUNDLE_CONTACT_ID = "contact_id";
    /**
     * Request code for the crop activity; onActivityResult acts on this code only.
     */
    private static final int GET_IMAGE_REQ_CODE = 21;
    private static final String KEY_STATE_OF_VIEW = "state_of_view";
    private static final String KEY_IMAGE_URL = "image_url";

    private LinearLayout mDynamicLayout;
    private ZalteriaButton mSaveBtn;
    /**
     * Index that getRowLayout gives the next row it builds. onCreateView resets it to 0, so each
     * rebuilt view numbers its rows 0, 1, 2 and so on, matching the positions used by
     * onSaveInstanceState and onViewStateRestored.
     */
    private int mViewCounter = 0;
    /**
     * Identifiers read in initLayout; saveContact finds the entry for each row from position 2
     * onward by identifier id.
     */
    private List<ZKIdentifier> mIdentifiers;
    private ZKContact mContact;
    /**
     * Whether the contact had a decodable photo when the layout was built; it is passed unchanged
     * to Utility.editContact.
     */
    private boolean mPhotoPresent;
    private ScrollView mScrollView;
    /**
     * Set to true whenever a new image path is shown in mUserImageV; only then does saveContact
     * encode the image.
     */
    private boolean mContactPhotoEdited;
    private String mImageUrl;
    private ZalteriaRoundImageView mUserImageV;

    /**
     * Row text keyed by row position. It is created once in onCreate, and because the instance is
     * retained it outlives a rebuilt view, so getRowLayout can prefer it over the contact's stored
     * values.
     */
    private SparseArray<SaveState> mEditViewStateSparseArray;

    /**
     * Tag set on each row. It holds the text the row started with and, for identifier rows, the
     * identifier id that saveContact uses to find the matching identifier.
     */
    class EditContactTag {
        String value;
        long id;
        boolean isNumber;    //whether the row holds a number
        boolean isFirstName;
        boolean isFamilyName;

        public EditContactTag(String value, boolean isNumber) {
            this.value = value;
            this.isNumber = isNumber;
        }
    }

    /**
     * Builds the arguments this fragment expects. onAttach finishes the host activity when the id
     * is -1 or when no contact is found for it.
     */
    public static Bundle getBundle(long contactId) {
        Bundle bundle = new Bundle();
        bundle.putLong(BUNDLE_CONTACT_ID, contactId);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as mContact and mEditViewStateSparseArray while
        // the views are destroyed and rebuilt.
        setRetainInstance(true);
        mEditViewStateSparseArray = new SparseArray<>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle bundle = getArguments();
        if (bundle == null) {
            activity.finish();
            return;
        }

        long contactId = bundle.getLong(BUNDLE_CONTACT_ID);

        // An id of -1 finishes the activity and returns before the receiver is registered. When
        // the lookup returns null, the activity is finished but execution goes on, so the receiver
        // is still registered.
        if (contactId == -1) {
            activity.finish();
            return;
        } else {
            mContact = ZalteriaSDK.getContactsManager().readContactByContactId(contactId);
            if (mContact == null) {
                activity.finish();
            }
        }

        // Listens for the action "image" in this process only; onDetach unregisters the same
        // receiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("image"));
        setPermissionListener(this);
    }

    /**
     * Applies a picked image. It stores the "file" extra as mImageUrl, shows it and marks the
     * photo as edited; intents without that extra are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ZVLog.d("MM", "Broadcast received");
            if (intent != null) {
                if (intent.hasExtra("file")) {
                    ZVLog.d("MM", "Data file path : " + intent.getStringExtra("file"));
                    mImageUrl = intent.getStringExtra("file");
                    mUserImageV.setImageURI(Uri.parse(mImageUrl));
                    mContactPhotoEdited = true;
                }

            }
        }
    };


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies each row's current text into the array by position, overwriting the entries
        // written by getRowLayout, so the bundle holds what the user typed rather than the
        // starting values.
        for (int i = 0; i < mDynamicLayout.getChildCount(); i++) {
            View v = mDynamicLayout.getChildAt(i);
            String value = ((ZalteriaEditText) v.findViewById(R.id.edit_contact_row_edit_text)).getText().toString();
            SaveState editViewSaveState = new SaveState(value);
            mEditViewStateSparseArray.put(i, editViewSaveState);
        }

        outState.putSparseParcelableArray(KEY_STATE_OF_VIEW, mEditViewStateSparseArray);
        outState.putString(KEY_IMAGE_URL, mImageUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates one row and sets its hint, input type, icon and text. If the array already has an
     * entry for mViewCounter, that text replaces the text argument: after a rebuild, row 0 shows
     * what the user had typed instead of the stored first name. The chosen text is written back
     * under the same index and the counter advances, so rows must be created in the same order
     * every time.
     */
    private View getRowLayout(String text, int res, boolean addDivider, int inputType, String hint) {
        View view = mLayoutInflater.inflate(R.layout.edit_contact_row, null);

        // Callers pass false only for the last identifier row, which then shows no divider.
        if (!addDivider) {
            view.findViewById(R.id.edit_contact_row_horizontal_divider).setVisibility(View.GONE);
        }

        ZalteriaEditText edittext = (ZalteriaEditText) view.findViewById(R.id.edit_contact_row_edit_text);
        edittext.setHint(hint);

        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // When a field gains focus, the scroll view moves down by one row height.
                    mScrollView.smoothScrollBy(0, (int) Utility.getResource().getDimension(R.dimen.edit_contact_row_height));
                }
            }
        });

        ImageView iconView = (ImageView) view.findViewById(R.id.edit_contact_row_imv);

        edittext.setInputType(inputType);
        edittext.setHint(hint);

        SaveState savedState = null;
        if ((savedState = mEditViewStateSparseArray.get(mViewCounter, null)) != null) {
            text = savedState.value;
        }
        edittext.setText(text);
        // A value of -1 hides the icon. The name rows pass -1; identifier rows pass the mobile
        // icon.
        if (res == -1) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageResource(res);
        }

        mEditViewStateSparseArray.put(mViewCounter, new SaveState(text));
        mViewCounter += 1;

        return view;
    }

    private void initLayout(View v) {
        mDynamicLayout = (LinearLayout) v.findViewById(R.id.edit_contact_layout_dynamic_layout);
        mScrollView = (ScrollView) v.findViewById(R.id.edit_contact_scrollview);
        mUserImageV = (ZalteriaRoundImageView) v.findViewById(R.id.edit_image_header_contactImage);
        mSaveBtn = (ZalteriaButton) v.findViewById(R.id.edit_contact_layout_savebtn);

        ZalteriaColorButton colorButton = new ZalteriaColorButton(mActivity, mActivity.getResources().getColor(R.color.green_button_color));

        Utility.setBackground(mSaveBtn, colorButton.getFlatDrawable());

        if (mContact != null) {
            // Reads the contact's photo from the contact book. When no bitmap can be decoded, the
            // else branch draws a placeholder with a border width of 3 and marks the photo as
            // absent.
            InputStream photoStream = Utility.getImageFromContactBookAsStream(mContact.getContactId(), false);
            Bitmap bitmap = BitmapFactory.decodeStream(photoStream);
            FileUtils.closeQuietly(photoStream);
            if (bitmap != null) {
                mUserImageV.setImageBitmap(bitmap);
                mUserImageV.setVisibility(View.VISIBLE);
                mPhotoPresent = true;
            } else {
                mPhotoPresent = false;
                mUserImageV.drawRoundChar("E_M_P_T_Y");
                mUserImageV.setBorderColor(Utility.getColorResource(R.color.empty_image_char_border_color));
                mUserImageV.setBorderWidth(3);
            }
            // Click listeners, the identifier lookup and the rows are set up only when a contact
            // was loaded.
            mSaveBtn.setOnClickListener(this);
            mUserImageV.setOnClickListener(this);
            mIdentifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(mContact);
            populateContactRows();
        }
    }

    /**
     * Adds the first-name row at position 0 and the family-name row at position 1, then one
     * phone-input row per identifier in list order. saveContact depends on this layout, reading
     * the names from children 0 and 1 and the identifiers from 2 onward. With three identifiers,
     * rows 2, 3 and 4 are added and only row 4 has no divider.
     */
    private void populateContactRows() {
        if (mContact != null) {
            String firstNameString = Utility.getFirstName(mContact.getContactId());
            String lastNameString = Utility.getFamilyName(mContact.getContactId());

            View row;
            row = getRowLayout(firstNameString, -1, true, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, Utility.getStringResource(R.string.COMMON_first_name));
            EditContactTag tag = new EditContactTag(firstNameString, false);
            tag.isFirstName = true;
            row.setTag(tag);
            mDynamicLayout.addView(row);

            row = getRowLayout(lastNameString, -1, true, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, Utility.getStringResource(R.string.COMMON_last_name));
            tag = new EditContactTag(lastNameString, false);
            tag.isFamilyName = true;
            row.setTag(tag);
            mDynamicLayout.addView(row);
        }


        if (mIdentifiers != null) {
            for (int i = 0; i < mIdentifiers.size(); i += 1) {
                ZKIdentifier identifier = mIdentifiers.get(i);
                View row;
                if (i == mIdentifiers.size() - 1) {
                    row = getRowLayout(identifier.getValue(), R.drawable.ic_contact_icon_mobile, false, InputType.TYPE_CLASS_PHONE, null);
                } else {
                    row = getRowLayout(identifier.getValue(), R.drawable.ic_contact_icon_mobile, true, InputType.TYPE_CLASS_PHONE, null);
                }
                EditContactTag tag = new EditContactTag(identifier.getValue(), true);
                tag.id = identifier.getIdentifierId();
                row.setTag(tag);
                mDynamicLayout.addView(row);
            }
        }
    }

    /**
     * Reads the names from rows 0 and 1. For each identifier row, it compares the current text
     * with the tag's starting value, ignoring case, and collects only the changed identifiers with
     * their new text. For example, a start of null or "" with text "555" counts as changed, while
     * "abc" against "ABC" does not. An edited photo is encoded as JPEG at quality 80.
     */
    private void saveContact() {
        String firstNameString = ((ZalteriaEditText) mDynamicLayout.getChildAt(0).findViewById(R.id.edit_contact_row_edit_text)).getText().toString();
        String familyNameString = ((ZalteriaEditText) mDynamicLayout.getChildAt(1).findViewById(R.id.edit_contact_row_edit_text)).getText().toString();


        ArrayList<ZKIdentifier> identifierArrayList = new ArrayList<>();
        byte[] imageData = null;
        boolean isEdittextNumberEmpty = true;

        for (int i = 2; i < mDynamicLayout.getChildCount(); i++) {
            EditContactTag editContactTag;
            View v = mDynamicLayout.getChildAt(i);
            String numberValue = ((ZalteriaEditText) mDynamicLayout.getChildAt(i).findViewById(R.id.edit_contact_row_edit_text)).getText().toString();
            if (!TextUtils.isEmpty(numberValue)) {
                isEdittextNumberEmpty = false;
            }
            editContactTag = (EditContactTag) v.getTag();
            ZKIdentifier identifier = null;
            // Linear search of mIdentifiers for the entry whose id matches the row's tag.
            for (int j = 0; j < mIdentifiers.size(); j += 1) {
                if (mIdentifiers.get(j).getIdentifierId() == editContactTag.id) {
                    identifier = mIdentifiers.get(j);
                    break;
                }
            }
            String oldValue = editContactTag.value;
            if (oldValue == null || oldValue.equalsIgnoreCase("")) {
                oldValue = "";
            }
            if (!oldValue.equalsIgnoreCase(numberValue)) {
                identifier.setValue(numberValue);
                identifierArrayList.add(identifier);
            }
        }
        //Check whether image has been edited or not
        if (mContactPhotoEdited) {
            BitmapDrawable drawable = (BitmapDrawable) mUserImageV.getDrawable();
            if (drawable != null) {
                ZVLog.d("MM", "BitmapDrawable not null");
                Bitmap bitmap = drawable.getBitmap();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                imageData = byteArrayOutputStream.toByteArray();
            } else {
                ZVLog.d("MM", "BitmapDrawable null");

            }

        }

        // Nothing is saved when the first name and every identifier field are empty; a family name
        // alone does not allow a save.
        if (TextUtils.isEmpty(firstNameString) && isEdittextNumberEmpty) {
            return;
        }
        // On success, a dual-pane MainMenuItemsActivity shows the contact in its detail pane.
        // Otherwise, the activity finishes with RESULT_OK and the contact id under
        // "bundle_data_contact_id". On failure, the screen stays as it is.
        boolean contactSaved = Utility.editContact(mActivity.getContentResolver(), mContact.getContactId(), firstNameString, familyNameString, identifierArrayList, imageData, mPhotoPresent);
        if (contactSaved) {
            if (mActivity instanceof MainMenuItemsActivity && ((MainMenuItemsActivity) mActivity).isDualPane()) {
                ((MainMenuItemsActivity) mActivity).showContactDetailsInDetailPane(mContact, true);
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("bundle_data_contact_id", mContact.getContactId());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_contact_layout_savebtn) {
            saveContact();
        } else if (v.getId() == R.id.edit_image_header_contactImage) {
            // Photo permissions still missing are requested with code 503, which
            // onRequestedPermissionsResult handles. When none are missing, the crop activity
            // starts at once.
            List<String> permissionList = PermissionUtil.getPhotoPermissions(getActivity());
            if (!permissionList.isEmpty()) {
                ActivityCompat.requestPermissions(getActivity(), permissionList.toArray(new String[permissionList.size()]), 503);
            } else {
                startActivityForImage();
            }
        }
    }

    private void startActivityForImage() {
        Intent intent = new Intent(getActivity(), CropImageActivity.class);
        startActivityForResult(intent, GET_IMAGE_REQ_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View v = inflater.inflate(R.layout.edit_contact_layout, null);
        // Resets the counter so that rows in this new view get indices from 0 again and line up
        // with the saved array.
        mViewCounter = 0;
        initLayout(v);
        return v;
    }

    /**
     * Hides the soft keyboard for whichever view has focus. It returns early when there is no
     * activity or no focused view.
     */
    public void hideKeypad() {
        if (mActivity == null) {
            return;
        }
        View v = mActivity.getCurrentFocus();
        if (v == null) {
            return;
        }
        InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeypad();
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GET_IMAGE_REQ_CODE:
                // The result is applied only when no image path is set yet, so a path already
                // delivered by the broadcast receiver is kept.
                if (TextUtils.isEmpty(mImageUrl)) {
                    if (data != null) {
                        if (data.hasExtra("file")) {
                            ZVLog.d("MM", "Data file path : " + data.getStringExtra("file"));
                            mImageUrl = data.getStringExtra("file");
                            mUserImageV.setImageURI(Uri.parse(mImageUrl));
                            mContactPhotoEdited = true;
                        }

                    }
                }
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the receiver registration made in onAttach.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onRequestedPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 503:
                // Checks the photo permissions again instead of reading grantResults, and opens
                // the picker only when none is still pending.
                List<String> pendingPermissionList = PermissionUtil.getPhotoPermissions(getActivity());
                if (pendingPermissionList.isEmpty()) {
                    startActivityForImage();
                }
                break;
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Replaces the array with the saved one and writes each saved value into the row at
            // the same position; rows without an entry keep their text. A saved non-empty image
            // path is shown again and counts as an edited photo.
            mEditViewStateSparseArray = savedInstanceState.getSparseParcelableArray(KEY_STATE_OF_VIEW);
            if (mEditViewStateSparseArray != null) {
                for (int i = 0; i < mDynamicLayout.getChildCount(); i++) {
                    SaveState editViewSaveState = mEditViewStateSparseArray.get(i, null);
                    if (editViewSaveState != null) {
                        View v = mDynamicLayout.getChildAt(i);
                        ZalteriaEditText editText = (ZalteriaEditText) v.findViewById(R.id.edit_contact_row_edit_text);
                        editText.setText(editViewSaveState.value);
                    }
                }
            }
            mImageUrl = savedInstanceState.getString(KEY_IMAGE_URL);
            if (!TextUtils.isEmpty(mImageUrl)) {
                mUserImageV.setImageURI(Uri.parse(mImageUrl));
                mContactPhotoEdited = true;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    //SaveStateClass which going to stored as parcelable in sparsearray
    public static class SaveState implements Parcelable {

        /**
         * The text of one row; it is parcelled as a single string.
         */
        public String value;

        protected SaveState(Parcel in) {
            value = in.readString();
        }

        /**
         * Used by getSparseParcelableArray to rebuild entries from the saved bundle.
         */
        public static final Creator<SaveState> CREATOR = new Creator<SaveState>() {
            @Override
            public SaveState createFromParcel(Parcel in) {
                return new SaveState(in);
            }

            @Override
            public SaveState[] newArray(int size) {
                return new SaveState[size];
            }
        };

        public SaveState(String value) {
            this.value = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(value);
        }
    }
}
