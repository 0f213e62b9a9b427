/*
 * Shows and edits the settings of the active profile. onCreateView builds the screen and picks
 * which rows are visible depending on whether the profile is a SIM profile or a virtual one.
 * update and updateEmail refresh the values on resume and whenever the SDK reports a changed
 * profile or a finished image download. Each row gets a ProfileItemClickListener, which either
 * hands the item to the dual-pane detail area of MainMenuItemsActivity or starts an activity. A
 * new photo goes through a permission check and then CropImageActivity, and the chosen path comes
 * back through onActivityResult or the "image" local broadcast. Deleting requires typing the last
 * four digits of the number; for a SIM profile a second confirmation follows and the whole account
 * is deleted.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaCallManager;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.ChangeMobileNumberActivity;
import com.belbelio.android.ui.activity.CropImageActivity;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.RegistrationActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.activity.UpdateEmailActivity;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaAutoResizeTextView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKFileTransferListener;
import com.zalteria.sdk.android.ZKFileTransferOperation;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKProfileManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the permission callback so that, once setPermissionListener(this) runs in onAttach,
 * permission results are delivered to onRequestedPermissionsResult.
 */
public class ProfileSettingsFragment extends BaseFragment implements BaseFragment.OnPermissionRequestCallbackListener {
    private final static String TAG = "ProfileSettingsFragment";

    /**
     * Identifies the row a click came from. Availability, Rename and VoiceMail can open in the
     * dual-pane detail area and be highlighted by updateSelectedViewState; Renew and
     * BlockedNumbers are also passed to showSettingMenuItemsInDualPane from the move methods.
     */
    public enum ITEM {Availability, VoiceMail, ChangePhoto, Rename, DeleteProfile, ChangeNumber, Renew, BlockedNumbers, ChangeEmail}

    /**
     * Request code passed to startActivityForResult in startActivityForImage and matched in
     * onActivityResult to recognise the cropped image result.
     */
    private final static int GET_IMAGE_REQ_CODE = 921;

    /**
     * Request code for the photo permission request made on a ChangePhoto click;
     * onRequestedPermissionsResult matches it to resume image picking.
     */
    public static final int REQUEST_CODE_GALLERY = 2;

    private ImageView mCountryFlagImg;
    private ZalteriaTextView mCountryTv;
    private ZalteriaTextView deleteTextView;
    private ZalteriaTextView mChangePhotoTv;
    private ImageView mAvailabiltyStatusImg;
    private ZalteriaRoundImageView mUserImageV;
    private RelativeLayout mAvailabilityLayout, mVoiceMailLayout, mChangePhotoLayout, mRenameLayout, mDeleteProfileLayout, mChangeNumberLayout, blockedNumberLayout;
    /**
     * Profile the screen shows; replaced by updateProfile and by ProfileUpdateListener, and may be
     * null until onAttach or onCreateView has fetched the active profile.
     */
    private ZKProfile mCurrentProfile;

    /**
     * Overlay made visible by updateExpireDetails when the virtual profile has expired, and hidden
     * when it is still valid or the profile is a SIM profile.
     */
    private View mExpireHideView;
    private RelativeLayout mExpireView;
    private ZalteriaTextView mTvExpireDate;
    private ZalteriaButton mBtnRenew;

    /**
     * Both listeners are created lazily in onStart and set to null in onStop, so every start
     * registers a fresh instance with the profile manager.
     */
    private ProfileAttachmentListener mListener;
    private ProfileUpdateListener mProfileUpdateListener;

    private View mAvailabilityLine, mVoiceMailLine, mRenameLine, mDeleteProfileLine, mChangeNumberLine, mChangeNumberTopLine;
    private ZalteriaAutoResizeTextView mProfileNameTv, mProfileNumberTv;

    private ZalteriaAutoResizeTextView emailText;
    private RelativeLayout changeEmailLayout;
    private ZalteriaTextView changeEmail;
    private View emailTopLine;
    private View emailBottomLine;
    /**
     * Path of the last picked image. onActivityResult only applies a result while this is empty,
     * so once the broadcast or a result has set it, later results are skipped for this fragment
     * instance.
     */
    private String mImageUrl;
    /**
     * Receives the file path of a picked profile image and applies it to the current profile.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ZVLog.d("MM", "Broadcast received");

            // Only intents carrying a "file" extra are handled; the path becomes a file Uri for
            // the profile update, while the image view gets the path parsed as a Uri.
            if (intent != null && intent.hasExtra("file")) {
                ZVLog.d("MM", "Data file path : " + intent.getStringExtra("file"));
                mImageUrl = intent.getStringExtra("file");
                Uri imageUri = Uri.fromFile(new File(mImageUrl));
                mCurrentProfile.updateProfileImage(imageUri);
                mUserImageV.setImageURI(Uri.parse(mImageUrl));
            }
        }
    };

    /**
     * Registered in onStart for the credit-update action and removed in onStop; on each broadcast
     * it only refreshes the verified email line.
     */
    private final BroadcastReceiver mZalteriaCreditBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateEmail();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Reads the active profile before any view exists; if there is none, the hosting activity
        // is finished.
        updateProfile();
        // Registered here and unregistered in onDetach, so picked-image broadcasts reach the
        // fragment even while it is stopped.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("image"));
        setPermissionListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with fields such as mCurrentProfile and mImageUrl, across
        // configuration changes; onCreateView and onAttach still run again for the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from a container are not applied to the
        // root.
        View mRootView = inflater.inflate(R.layout.fragment_profile_settings, null);

        mCountryFlagImg = (ImageView) mRootView.findViewById(R.id.imgCountryFlag);
        mCountryTv = (ZalteriaTextView) mRootView.findViewById(R.id.country_name);
        deleteTextView = (ZalteriaTextView) mRootView.findViewById(R.id.delete_profile_text);
         emailText = (ZalteriaAutoResizeTextView) mRootView.findViewById(R.id.profile_email);
        mChangePhotoTv = (ZalteriaTextView) mRootView.findViewById(R.id.change_photo_text);
        mAvailabiltyStatusImg = (ImageView) mRootView.findViewById(R.id.status_action_image);
        mUserImageV = (ZalteriaRoundImageView) mRootView.findViewById(R.id.contact_detail_ContactImage);
        // The 1dp border width is converted to pixels for the current screen density.
        mUserImageV.setBorderWidth(Utility.convertDpToPixel(1));
        mUserImageV.setBorderColor(ContextCompat.getColor(getActivity(), R.color.profile_item_border_color));
        ZalteriaUIUtil.setImageDimension(mUserImageV, mActivity);

        mAvailabilityLayout = (RelativeLayout) mRootView.findViewById(R.id.availability_layout);
        mChangePhotoLayout = (RelativeLayout) mRootView.findViewById(R.id.change_photo_layout);
        mVoiceMailLayout = (RelativeLayout) mRootView.findViewById(R.id.voice_mail_layout);
        mRenameLayout = (RelativeLayout) mRootView.findViewById(R.id.rename_layout);
        mDeleteProfileLayout = (RelativeLayout) mRootView.findViewById(R.id.delete_profile_layout);
        blockedNumberLayout = (RelativeLayout) mRootView.findViewById(R.id.block_number_layout);

        mChangeNumberLayout = (RelativeLayout) mRootView.findViewById(R.id.change_number_layout);
        mExpireView = (RelativeLayout) mRootView.findViewById(R.id.expire_view);
        mTvExpireDate = (ZalteriaTextView) mRootView.findViewById(R.id.tvExpireDate);
        mBtnRenew = (ZalteriaButton) mRootView.findViewById(R.id.btnRenew);
        mExpireHideView = mRootView.findViewById(R.id.hide_layout);

        mAvailabilityLine = mRootView.findViewById(R.id.availability_line);
        mVoiceMailLine = mRootView.findViewById(R.id.voice_mail_line);
        mRenameLine = mRootView.findViewById(R.id.rename_line);
        mDeleteProfileLine = mRootView.findViewById(R.id.delete_profile_line);
        mChangeNumberLine = mRootView.findViewById(R.id.change_number_line);
        mChangeNumberTopLine = mRootView.findViewById(R.id.change_number_line_top);

        mProfileNameTv = (ZalteriaAutoResizeTextView) mRootView.findViewById(R.id.profile_name);
        mProfileNumberTv = (ZalteriaAutoResizeTextView) mRootView.findViewById(R.id.profile_number);

        changeEmailLayout = mRootView.findViewById(R.id.change_email_layout);
        changeEmail = mRootView.findViewById(R.id.change_email_text);
        emailTopLine = mRootView.findViewById(R.id.change_email_line_top);
        emailBottomLine = mRootView.findViewById(R.id.change_email_line);

        // The label is chosen once, when the view is created; updateEmail later refreshes the
        // address line but not this label.
        if(InnerAPI.getAccountManager().isEmailVerified()){
            changeEmail.setText(getString(R.string.Profile_setting_change_email));
        }else {
            changeEmail.setText(getString(R.string.Profile_setting_add_email));
        }

        // A retained instance may already hold a profile; otherwise the active one is fetched, and
        // with none the activity finishes and the bare view is returned before any click listener
        // is attached.
        if (mCurrentProfile == null) {
            mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
            if(mCurrentProfile == null){
                getActivity().finish();
                return mRootView;
            }
        }
        // SIM profiles cannot set availability, be renamed or show a country, but they get the
        // change-number and email rows, and the delete row reads as deleting the account.
        if (mCurrentProfile.isSimProfile()) {
            mAvailabilityLayout.setVisibility(View.GONE);
            mAvailabilityLine.setVisibility(View.GONE);
            mChangeNumberLayout.setVisibility(View.VISIBLE);
            mChangeNumberLine.setVisibility(View.VISIBLE);
            mChangeNumberTopLine.setVisibility(View.VISIBLE);
            deleteTextView.setText(R.string.SETTINGS_Delete_account);

            // Voicemail for SIM profiles depends on a resource flag; when it is off the row is
            // hidden and gets no click listener.
            if (!getActivity().getResources().getBoolean(R.bool.VN_SETTINGS_vm_support_for_sim_profile)) {
                mVoiceMailLayout.setVisibility(View.GONE);
                mVoiceMailLine.setVisibility(View.GONE);
            } else {
                mVoiceMailLayout.setOnClickListener(new ProfileItemClickListener(ITEM.VoiceMail));
            }
            mRenameLayout.setVisibility(View.GONE);
            mRenameLine.setVisibility(View.GONE);
            mRootView.findViewById(R.id.country_layout).setVisibility(View.GONE);
            changeEmailLayout.setVisibility(View.VISIBLE);
            emailTopLine.setVisibility(View.VISIBLE);
            emailBottomLine.setVisibility(View.VISIBLE);
           emailText.setVisibility(View.VISIBLE);

        } else {
            // Virtual profiles hide the number and email rows and always get rename, availability
            // and voicemail listeners; updateExpireDetails may later remove these if the profile
            // has expired.
            mChangeNumberLayout.setVisibility(View.GONE);
            mChangeNumberLine.setVisibility(View.GONE);
            mChangeNumberTopLine.setVisibility(View.GONE);
            changeEmailLayout.setVisibility(View.GONE);
            emailTopLine.setVisibility(View.GONE);
            emailBottomLine.setVisibility(View.GONE);
            emailText.setVisibility(View.GONE);

            // The delete row is hidden by a resource flag only for virtual profiles; SIM profiles
            // always keep it.
            if (mActivity != null && !mActivity.getResources().getBoolean(R.bool.VN_SETTING_show_delete)) {
                mDeleteProfileLayout.setVisibility(View.GONE);
            }
            mRootView.findViewById(R.id.country_layout).setVisibility(View.VISIBLE);
            mRenameLayout.setOnClickListener(new ProfileItemClickListener(ITEM.Rename));
            mAvailabilityLayout.setOnClickListener(new ProfileItemClickListener(ITEM.Availability));
            mVoiceMailLayout.setOnClickListener(new ProfileItemClickListener(ITEM.VoiceMail));
        }
        // Delete, photo, renew and blocked-number clicks are wired for both profile kinds.
        mDeleteProfileLayout.setOnClickListener(new ProfileItemClickListener(ITEM.DeleteProfile));
        mChangePhotoLayout.setOnClickListener(new ProfileItemClickListener(ITEM.ChangePhoto));
        mUserImageV.setOnClickListener(new ProfileItemClickListener(ITEM.ChangePhoto));

        mBtnRenew.setOnClickListener(new ProfileItemClickListener(ITEM.Renew));
        blockedNumberLayout.setOnClickListener(new ProfileItemClickListener(ITEM.BlockedNumbers));

        String countryCode = mCurrentProfile.getCountry();
        // A Locale with an empty language and the profile's country code makes getDisplayCountry
        // return just the country name in the default locale, for example "DE" shown as "Germany"
        // on an English device.
        Locale locale = new Locale("", countryCode);
        String countryName = locale.getDisplayCountry();

        mCountryTv.setText(countryName);
        mCountryFlagImg.setImageResource(Utility.getFlagResource(countryCode));

        // These listeners are set even when the rows are hidden for virtual profiles, where they
        // cannot be clicked.
        mChangeNumberLayout.setOnClickListener(new ProfileItemClickListener(ITEM.ChangeNumber));
        changeEmailLayout.setOnClickListener(new ProfileItemClickListener(ITEM.ChangeEmail));
        return mRootView;
    }

    @Override
    public void onRequestedPermissionsResult(int requestCode, @NonNull String[] permissions,
                                             @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_GALLERY) {
            // Instead of reading grantResults, the still-missing photo permissions are queried
            // again; picking starts only when none remain, and a denial leaves the screen
            // unchanged.
            List<String> permissionList = PermissionUtil.getPhotoPermissions(getActivity());
            if (permissionList.isEmpty()) {
                startActivityForImage();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is re-read and redrawn first, because updateEmail returns early unless
        // mCurrentProfile is a SIM profile.
        update();
        updateEmail();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mListener == null) {
            mListener = new ProfileAttachmentListener();
        }
        // Both listeners stay registered only between onStart and onStop, so SDK callbacks that
        // touch the views arrive only while the fragment is started.
        ZalteriaSDK.getProfileManager().registerProfileImageDownloadListener(mListener);
        if(mProfileUpdateListener==null){
            mProfileUpdateListener = new ProfileUpdateListener();
        }
        ZalteriaSDK.getProfileManager().registerProfileUpdateListener(mProfileUpdateListener);
        Utility.getUserCreditInfo();
        IntentFilter zalteriaCreditIntentFilter = new IntentFilter();
        zalteriaCreditIntentFilter.addAction("com.belbelio.update_credit_info");
        // Paired with the unregister in onStop; registering on every start is valid because onStop
        // removes the receiver each time.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mZalteriaCreditBroadCastReceiver, zalteriaCreditIntentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each listener is unregistered and cleared so the next onStart builds and registers a new
        // one instead of registering the same object twice.
        if (mListener != null) {
            ZalteriaSDK.getProfileManager().unregisterProfileImageDownloadListener(mListener);
            mListener = null;
        }
        if(mProfileUpdateListener!=null){
            ZalteriaSDK.getProfileManager().unregisterProfileUpdateListener(mProfileUpdateListener);
            mProfileUpdateListener = null;
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mZalteriaCreditBroadCastReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is applied only for the crop request code, only while no image path is stored
        // yet, and only when the returned intent carries a "file" path.
        if (requestCode == GET_IMAGE_REQ_CODE && TextUtils.isEmpty(mImageUrl) && data != null && data.hasExtra("file")) {
            ZVLog.d("MM", "Data file path : " + data.getStringExtra("file"));
            mImageUrl = data.getStringExtra("file");
            Uri imageUri = Uri.fromFile(new File(mImageUrl));
            mCurrentProfile.updateProfileImage(imageUri);
            mUserImageV.setImageURI(Uri.parse(mImageUrl));
        }
    }

    /**
     * Bound to one ITEM per row; all navigation from the screen goes through onClick.
     */
    public class ProfileItemClickListener implements View.OnClickListener {

        private final ITEM mItem;

        public ProfileItemClickListener(ITEM item) {
            mItem = item;
        }

        @Override
        public void onClick(View view) {
            if (mActivity instanceof MainMenuItemsActivity) {
                // In dual-pane mode the three detail items open beside the list and their row is
                // highlighted, and the method returns before any activity is started.
                if ((mItem == ITEM.Availability || mItem == ITEM.Rename || mItem == ITEM.VoiceMail)
                        && ((MainMenuItemsActivity) mActivity).isDualPane()) {
                    ((MainMenuItemsActivity) mActivity).showSettingMenuItemsInDualPane(mItem);
                    updateSelectedViewState(mItem);
                    return;
                }
            }

            // Stays null for items that navigate on their own (ChangePhoto, DeleteProfile,
            // BlockedNumbers, and Renew without the purchase flag), so nothing extra is started
            // for them.
            Intent intent = null;
            switch (mItem) {
                case Rename:
                    intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_PROFILE_RENAME);
                    break;
                case VoiceMail:
                    // VoiceMail, DeleteProfile, ChangeNumber and ChangeEmail are ignored while a
                    // call is in progress.
                    if (ZalteriaCallManager.getInstance().isInCall()) {
                        return;
                    }
                    intent = new Intent(getActivity(), SimpleDefaultActivity.class);
                    intent.putExtras(ProfileVoiceMailFragment.getVoiceMailMainBundle(false));
                    break;
                case Availability:
                    intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_PROFILE_AVAILABILITY);
                    break;
                case Renew:
                    // With the limited/unlimited purchase flag, Renew opens the credits screen;
                    // otherwise moveToRenewPage handles both pane modes and the method returns.
                    if (mActivity.getResources().getBoolean(R.bool.SUPPORT_LIMITED_UNLIMITED_PURCHASE)) {
                        intent = SimpleDefaultActivity.getIntent(mActivity, DefaultScreenResolver.ID_NEW_CREDITS);
                    } else {
                        moveToRenewPage();
                        return;
                    }
                    break;
                case ChangePhoto:
                    // Missing photo permissions are requested first; the result comes back with
                    // REQUEST_CODE_GALLERY and onRequestedPermissionsResult then starts the
                    // picker.
                    List<String> permissionList = PermissionUtil.getPhotoPermissions(getActivity());
                    if (!permissionList.isEmpty()) {
                        ActivityCompat.requestPermissions(
                                getActivity(),
                                permissionList.toArray(new String[permissionList.size()]), REQUEST_CODE_GALLERY);
                    } else {
                        startActivityForImage();
                    }
                    break;
                case DeleteProfile:
                    if (ZalteriaCallManager.getInstance().isInCall()) {
                        return;
                    }
                    if (mCurrentProfile == null) {
                        return;
                    }
                    // A SIM profile goes to deleteNumber, which ends in deleting the whole
                    // account, and a virtual profile goes to deleteVirtualNumber, which deletes
                    // only that profile.
                    if (mCurrentProfile.isSimProfile()) {
                        deleteNumber();
                    } else {
                        deleteVirtualNumber();
                    }
                    break;
                case ChangeNumber:
                    if (ZalteriaCallManager.getInstance().isInCall()) {
                        return;
                    }
                    intent = new Intent(getActivity(), ChangeMobileNumberActivity.class);
                    break;
                case ChangeEmail:
                    if (ZalteriaCallManager.getInstance().isInCall()) {
                        return;
                    }
                        intent = new Intent(getActivity(), UpdateEmailActivity.class);
                    break;
                case BlockedNumbers:
                    moveToBlockNumberList();
                    break;
            }

            if (intent != null) {
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Started for a result so that the cropped file path returns to onActivityResult under
     * GET_IMAGE_REQ_CODE.
     */
    private void startActivityForImage() {
        Intent intent = new Intent(getActivity(), CropImageActivity.class);
        startActivityForResult(intent, GET_IMAGE_REQ_CODE);
    }

    /**
     * Re-reads the active profile and redraws only if one exists; updateProfile has already
     * finished the activity when there is none.
     */
    private void update() {
        Log.d(TAG, "update: ");
        updateProfile();
        if (mCurrentProfile == null) {
            return;
        }
        updateValues();
    }

    private void updateEmail(){
        // The email line exists only for SIM profiles; it shows the verified address, or is hidden
        // while no address is verified.
        if(mCurrentProfile == null || !mCurrentProfile.isSimProfile()) return;
        if (InnerAPI.getAccountManager().isEmailVerified()) {
            emailText.setVisibility(View.VISIBLE);
            emailText.setText(InnerAPI.getAccountManager().verifiedEmail());
        }else {
            emailText.setVisibility(View.GONE);
        }
    }
    /**
     * Decides whether a virtual profile is still valid. A valid profile shows its expiry date and
     * its rows are clickable; an expired one shows the overlay and its rows are disabled. SIM
     * profiles never expire here.
     */
    private void updateExpireDetails() {
        if (getActivity() == null) {
            return;
        }
        if (mCurrentProfile.isSimProfile()){
            mExpireView.setVisibility(View.GONE);
            mTvExpireDate.setText("");
            mExpireHideView.setVisibility(View.GONE);
        }else{
            mExpireView.setVisibility(View.VISIBLE);
            String expireTime = mCurrentProfile.getExpire();
            ZVLog.d(TAG, "mCurrentProfile expire : " + expireTime);

            // When both resource flags are on and balance info with at least one bundle is loaded,
            // the first bundle's expiry replaces the profile's own expiry.
            if (getActivity().getResources().getBoolean(R.bool.PROFILE_SETTING_show_bundle_expire_time)) {
                BalanceInfo balanceInfo = Session.getInstance().balanceInfo;
                if (balanceInfo != null && mActivity.getResources().getBoolean(R.bool.SUPPORT_LIMITED_UNLIMITED_PURCHASE)) {
                    if (balanceInfo.getBundleList().size() > 0) {
                        expireTime = ((CreditBundle) balanceInfo.getBundleList().get(0)).getExpiry();
                    }
                }
            }

            // Expects timestamps such as "yyyy-MM-ddTHH:mm:ss" and parses them in the device's
            // default time zone; on a ParseException expireDate stays null and the expiry row is
            // hidden.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date expireDate = null;
            try {
                expireDate = df.parse(expireTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (expireDate == null) {
                mExpireView.setVisibility(View.GONE);
                return;
            }
            long expireDateMillis = expireDate.getTime();
            // A profile still valid shows "expires" plus the date as dd-MM-yyyy, hides the overlay
            // and rebinds the row listeners; the rebinding is needed because an earlier expired
            // pass may have cleared them.
            if (System.currentTimeMillis() < expireDateMillis) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                String remaining = sdf.format(expireDate);
                mTvExpireDate.setText(Utility.getStringResource(R.string.COMMON_expires) + " " + remaining);
                mExpireHideView.setVisibility(View.GONE);
                mRenameLayout.setOnClickListener(new ProfileItemClickListener(ITEM.Rename));
                mAvailabilityLayout.setOnClickListener(new ProfileItemClickListener(ITEM.Availability));
                mVoiceMailLayout.setOnClickListener(new ProfileItemClickListener(ITEM.VoiceMail));
                mChangePhotoLayout.setOnClickListener(new ProfileItemClickListener(ITEM.ChangePhoto));
                mUserImageV.setOnClickListener(new ProfileItemClickListener(ITEM.ChangePhoto));
            } else {
                // An expired profile shows the overlay and detaches the rename, availability,
                // voicemail and photo listeners; in dual-pane mode the detail pane is emptied so
                // an opened item is no longer shown.
                mTvExpireDate.setText(Utility.getStringResource(R.string.COMMON_Expired));
                mExpireHideView.setVisibility(View.VISIBLE);
                mRenameLayout.setOnClickListener(null);
                mAvailabilityLayout.setOnClickListener(null);
                mVoiceMailLayout.setOnClickListener(null);
                mChangePhotoLayout.setOnClickListener(null);
                mUserImageV.setOnClickListener(null);
                if(mActivity instanceof MainMenuItemsActivity){
                    if(((MainMenuItemsActivity) mActivity).isDualPane()) {
                        ((MainMenuItemsActivity) mActivity).showEmptyScreenInDetailPane();
                    }
                }
            }
        }
    }

    /**
     * Called from onAttach and update; does nothing without an activity, and finishes the activity
     * when the SDK has no active profile, leaving mCurrentProfile null.
     */
    private void updateProfile() {
        if (getActivity() == null) {
            return;
        }
        mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        if(mCurrentProfile == null){
            getActivity().finish();
        }
    }

    /**
     * SIM profiles show a fixed label instead of a name, and the number is always shown with a
     * leading "+". updateExpireDetails runs before the text is set.
     */
    private void updateValues() {
        if (getActivity() == null) {
            return;
        }
        String displayName;
        if (mCurrentProfile.isSimProfile()) {
            displayName = Utility.getStringResource(R.string.MENU_SIM_no_text);
        } else {
            displayName = mCurrentProfile.getProfileName();
        }
        updateExpireDetails();
        mProfileNameTv.setText(displayName);
        mProfileNumberTv.setText("+" + mCurrentProfile.getProfileNumber());
        ZalteriaUIUtil.updateAvailability(mCurrentProfile, mAvailabiltyStatusImg);
        Uri imageUri = mCurrentProfile.getProfileImageUri();
        // A stored image with a non-empty path is shown with the "Change photo" label; otherwise
        // the label reads "Add photo" and, if a display name exists, its abbreviation is drawn as
        // text at 18sp.
        if (imageUri != null && !TextUtils.isEmpty(imageUri.getPath())) {
            ZVLog.d("MM", "Image URI : " + imageUri);
            mChangePhotoTv.setText(Utility.getStringResource(R.string.SETTINGS_Change_photo));
            mUserImageV.setImageURI(imageUri);
            mUserImageV.setBorderColor(ContextCompat.getColor(getActivity(), R.color.profile_item_border_color));
        } else {
            mChangePhotoTv.setText(Utility.getStringResource(R.string.SETTINGS_Add_photo));
            if (!TextUtils.isEmpty(displayName)) {
                String imageChars = StringUtil.generateAbbreviation(displayName);
                mUserImageV.drawRoundChar(imageChars);
                mUserImageV.setTextSize((int) Utility.convertSpToPixel(18), false);
            }
        }
    }

    /**
     * Exactly one of the three detail rows is marked selected for Availability, Rename or
     * VoiceMail; any other item clears all three.
     */
    private void updateSelectedViewState(ITEM item) {
        mAvailabilityLayout.setSelected(item == ITEM.Availability);
        mVoiceMailLayout.setSelected(item == ITEM.VoiceMail);
        mRenameLayout.setSelected(item == ITEM.Rename);
    }

    /**
     * Reacts only to completed transfers, redrawing the profile on the UI thread; start, progress
     * and failure events are ignored.
     */
    private class ProfileAttachmentListener implements ZKFileTransferListener {

        @Override
        public void onFileTransferStarted(ZKFileTransferOperation zkFileTransferOperation) {
        }

        @Override
        public void onFileTransferProgress(ZKFileTransferOperation zkFileTransferOperation) {
        }

        @Override
        public void onFileTransferComplete(ZKFileTransferOperation zkFileTransferOperation) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
        }

        @Override
        public void onFileTransferFail(ZKFileTransferOperation zkFileTransferOperation, ZKFileTransferException e) {
        }
    }

    /**
     * Fetches the active profile again on the UI thread and redraws, so changes made elsewhere,
     * such as a rename, appear on this screen.
     */
    private class ProfileUpdateListener implements ZKProfileManager.OnProfileUpdateListener {
        @Override
        public void profileUpdated() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
                    update();
                }
            });
        }
    }

    /**
     * Second confirmation before deleting a SIM profile; Yes deletes the whole account with a
     * progress dialog shown, and No does nothing.
     */
    private void deleteConfirmDialog() {
        String deleteConfirmStr = getString(R.string.SETTINGS_Delete_account_second_confirmation_alert_msg, "+" + mCurrentProfile.getProfileNumber());
        String yesText = Utility.getStringResource(R.string.COMMON_yes);
        String noText = Utility.getStringResource(R.string.COMMON_no);
        DialogUtil.showAlert(mActivity, getString(R.string.SETTINGS_Delete_account),
                deleteConfirmStr,
                yesText,
                new DialogUtil.OnClickListener() {
                    @Override
                    public void onClick() {
                        ProgressBarUtil.showProgressDialog(mActivity);
                        // On error the progress dialog is dismissed and an alert is shown. On
                        // success registration is started and finishAffinity closes every activity
                        // of the task.
                        ZalteriaSDK.getAccountManager().deleteAccount(new ZKCallbacks.ZKCommonCallback() {
                            @Override
                            public void onError(int errorCode, String reason) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        DialogUtil.showAlert(getActivity(), R.string.APP_name, R.string.PROFILE_SETTING_error_delete_account);

                                        ProgressBarUtil.dismissProgressDialog();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ProgressBarUtil.dismissProgressDialog();
                                        Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                                        startActivity(intent);
                                        getActivity().finishAffinity();
                                    }
                                });
                            }
                        });
                    }
                },
                noText,
                new DialogUtil.OnClickListener() {
                    @Override
                    public void onClick() {
                    }
                });
    }

    /**
     * Asks for the last four digits of the SIM number in an input dialog. A match leads to
     * deleteConfirmDialog, and a mismatch shows the wrong-input alert. For a number ending in 1234
     * only "1234" matches; "234" or "01234" do not.
     */
    private void deleteNumber() {
        if (mCurrentProfile != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogLayout = inflater.inflate(R.layout.delete_profile_number_input, null);
            final ZalteriaEditText mEditTextInput = (ZalteriaEditText) dialogLayout.findViewById(R.id.delete_profile_row_edit_text);
            final String profileNumber = mCurrentProfile.getProfileNumber();

            String message = getString(R.string.SETTINGS_Delete_account_confirmation_alert_msg, profileNumber);

            DialogUtil.showAlert(getActivity(), R.string.SETTINGS_Delete_account, message,
                    dialogLayout, R.string.COMMON_confirm, new DialogUtil.OnClickListener() {
                        @Override
                        public void onClick() {
                            String inputNumberStr = mEditTextInput.getEditableText().toString();

                            // The user confirms by typing the last four digits of the number
                            String profileNumberLast4Digit = profileNumber.substring(profileNumber.length() - 4);
                            // The keyboard is hidden before either dialog opens, so it does not
                            // stay over the next alert.
                            Utility.hideKeyboard(getActivity(), mEditTextInput);
                            if (profileNumberLast4Digit.equalsIgnoreCase(inputNumberStr)) {
                                deleteConfirmDialog();
                            } else {
                                showInvalidInputNumberDialog();
                            }
                        }
                    },
                    R.string.COMMON_cancel, new DialogUtil.OnClickListener() {
                        @Override
                        public void onClick() {
                            Utility.hideKeyboard(getActivity(), mEditTextInput);
                        }
                    }
            );

            // Posted to the input's queue so focus and the soft keyboard are requested only after
            // the dialog has placed the view.
            mEditTextInput.post(new Runnable() {
                @Override
                public void run() {
                    openKeyPad(getActivity(), mEditTextInput);
                }
            });
        }
    }

    /**
     * Same four-digit check as deleteNumber, but a match deletes only this profile, with no second
     * dialog. The call check is repeated at confirm time, since a call may start while the dialog
     * is open.
     */
    private void deleteVirtualNumber() {
        if (mCurrentProfile != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogLayout = inflater.inflate(R.layout.delete_profile_number_input, null);
            final ZalteriaEditText mEditTextInput = (ZalteriaEditText) dialogLayout.findViewById(R.id.delete_profile_row_edit_text);
            final String profileNumber = mCurrentProfile.getProfileNumber();
            // The number is shown with a leading "+", while the four-digit comparison below uses
            // the raw number.
            String message = String.format(getString(R.string.SETTINGS_Delete_profile_confirmation_alert_msg), "+" + mCurrentProfile.getProfileNumber());

            DialogUtil.showAlert(getActivity(), R.string.SETTINGS_Delete_profile_title, message,
                    dialogLayout, R.string.COMMON_confirm, new DialogUtil.OnClickListener() {
                        @Override
                        public void onClick() {
                            if (ZalteriaCallManager.getInstance().isInCall()) {
                                return;
                            }
                            String inputNumberStr = mEditTextInput.getEditableText().toString();

                            String profileNumberLast4Digit = profileNumber.substring(profileNumber.length() - 4);
                            Utility.hideKeyboard(getActivity(), mEditTextInput);
                            if (profileNumberLast4Digit.equalsIgnoreCase(inputNumberStr)) {
                                ProgressBarUtil.showProgressDialog(mActivity);
                                // On success the progress dialog is dismissed and the activity
                                // finishes; on error the dialog is only dismissed and the screen
                                // stays, with no message.
                                mCurrentProfile.deleteProfile(new ZKCallbacks.ZKCommonCallback() {
                                    @Override
                                    public void onError(int i, String s) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressBarUtil.dismissProgressDialog();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess() {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressBarUtil.dismissProgressDialog();
                                                getActivity().finish();
                                            }
                                        });
                                    }
                                });
                            } else {
                                showInvalidInputNumberDialog();
                            }
                        }
                    },
                    R.string.COMMON_cancel, new DialogUtil.OnClickListener() {
                        @Override
                        public void onClick() {
                            Utility.hideKeyboard(getActivity(), mEditTextInput);
                        }
                    }
            );

            mEditTextInput.post(new Runnable() {
                @Override
                public void run() {
                    openKeyPad(getActivity(), mEditTextInput);
                }
            });
        }
    }

    /**
     * Shared by both delete flows when the typed digits differ from the number's last four.
     */
    private void showInvalidInputNumberDialog() {
        DialogUtil.showAlert(getActivity(), R.string.SETTINGS_Delete_profile_wrong_confirmation_alert_msg);
    }

    private void openKeyPad(Context context, EditText editText) {
        // Does nothing without a view or context; otherwise it focuses the field and requests the
        // soft keyboard with SHOW_FORCED.
        if (editText != null && context != null) {
            editText.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * In dual-pane mode the renew screen opens in the detail area; otherwise a renew activity is
     * started with the profile's country code under the "Country" key.
     */
    private void moveToRenewPage() {
        if (mActivity instanceof MainMenuItemsActivity && ((MainMenuItemsActivity) mActivity).isDualPane()) {
            ((MainMenuItemsActivity) mActivity).showSettingMenuItemsInDualPane(ITEM.Renew);
            return;
        }
        Intent intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_PROFILE_RENEW);
        Bundle bundle = new Bundle();
        bundle.putString("Country", mCurrentProfile.getCountry());
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    /**
     * Opens the blocked numbers list either in the dual-pane detail area or as a separate
     * activity.
     */
    private void moveToBlockNumberList() {
        if (mActivity instanceof MainMenuItemsActivity && ((MainMenuItemsActivity) mActivity).isDualPane()) {
            ((MainMenuItemsActivity) mActivity).showSettingMenuItemsInDualPane(ITEM.BlockedNumbers);
            return;
        }
        Intent intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_BLOCKED_CONTACT_LIST_SCREEN);
        getActivity().startActivity(intent);
    }
}
