/*
 * Shows a small dialog with up to two rows, one for SMS and one for email, used to invite friends
 * or share one's own number. onAttach reads the arguments that either getBundle form packed.
 * onCreateView then calls addShareRows, which decides which rows exist and picks their
 * backgrounds, so a single row is fully rounded and two rows form a top and bottom pair. A tap on
 * the SMS row goes to SmsClickListener and a tap on the email row to EmailClickListener, and each
 * dismisses the dialog. The wording of the rows and of the mail body depends on whether the active
 * profile is a SIM profile.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.InviteFriendActivity;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

/**
 * This class is used to implement a dialog for displaying the share
 * options (send sms and send email)
 */
public class ShareContactDialogFragment extends BaseDialogFragment {

    private static final String INTENT_PHONE_NUMBER = "contactPhoneNumber";
    private static final String INTENT_CAN_SHOW_SMS = "intent_can_show_sms";
    private static final String INTENT_EMAIL = "email";
    private String mContactPhoneNumber;
    /**
     * Starts true, so the SMS row is offered when no arguments are set.
     */
    private boolean mCanShowSMS = true;

    private LinearLayout mDynamicLayout;

    private String mEmailValue;

    public static Bundle getBundle(String phonenumber, boolean canShowSMS) {
        Bundle bundle = new Bundle();
        bundle.putString(INTENT_PHONE_NUMBER, phonenumber);
        bundle.putBoolean(INTENT_CAN_SHOW_SMS, canShowSMS);
        // This form stores an empty address, so the email listener ends up passing a single empty
        // recipient.
        bundle.putString(INTENT_EMAIL, "");
        return bundle;
    }

    public static Bundle getBundle(String phonenumber, boolean canShowSMS, String email) {
        Bundle bundle = new Bundle();
        bundle.putString(INTENT_PHONE_NUMBER, phonenumber);
        bundle.putBoolean(INTENT_CAN_SHOW_SMS, canShowSMS);
        bundle.putString(INTENT_EMAIL, email);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mContactPhoneNumber = bundle.getString(INTENT_PHONE_NUMBER);
            // A missing flag keeps the SMS row, and a missing email leaves mEmailValue null, which
            // the email listener turns into "".
            mCanShowSMS = bundle.getBoolean(INTENT_CAN_SHOW_SMS, true);
            mEmailValue = bundle.getString(INTENT_EMAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflator = inflater;
        View v = mLayoutInflator.inflate(R.layout.sharecontact_dialog_layout, null);
        mDynamicLayout = (LinearLayout) v.findViewById(R.id.sharecontact_dialog_dynamic_layout);
        addShareRows();
        return v;
    }

    private void addShareRows() {

        // isSimProfile chooses between the "invite" and "share" strings for both rows.
        ZKProfile mActiveProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        View topView = null;
        if (mCanShowSMS) {
            String title = mActiveProfile.isSimProfile() ? Utility.getStringResource(R.string.INVITE_by_sms) : Utility
                    .getStringResource(R.string.SHARE_by_sms);
            // The SMS row keeps its footer because it may have the email row below it; it is not
            // added yet, since its background depends on whether mail is available.
            topView = getShareRow(title, R.drawable.icon_message, 0, true, new SmsClickListener());
        }
        View bottomView = null;
        // With SMS and mail the rows get top and bottom rounded backgrounds; with mail only, the
        // email row is fully rounded; with SMS only, the SMS row is fully rounded; with neither,
        // nothing is added and the dialog shows no rows.
        if (Utility.isMailConfigured(mActivity)) {
            if (topView != null) {
                topView.setBackgroundResource(R.drawable.top_round_white_normal);

                // Adding the SMS row before the email row places it on top, matching its
                // top-rounded background.
                mDynamicLayout.addView(topView);
            }
            String title = mActiveProfile.isSimProfile() ? Utility.getStringResource(R.string.INVITE_by_email) : Utility
                    .getStringResource(R.string.SHARE_by_email);
            // As the last row it hides its footer.
            bottomView = getShareRow(title, R.drawable.icon_email, 0, false, new EmailClickListener());
            if (mCanShowSMS) {
                bottomView.setBackgroundResource(R.drawable.bottom_round_white_bg);
            } else {
                bottomView.setBackgroundResource(R.drawable.round_corner_white_bg);
            }

            mDynamicLayout.addView(bottomView);
        } else {
            if (topView != null) {
                topView.setBackgroundResource(R.drawable.round_corner_white_bg);
                mDynamicLayout.addView(topView);
            }
        }
    }

    /**
     * A labelColor of 0 leaves the label colour unchanged, and any other value is used as a colour
     * resource. A leftImage of 0 leaves the icon as the layout defines it. A null listener makes
     * the row not clickable.
     */
    private View getShareRow(String title, int leftImage, int labelColor, boolean showFooterLayout,
            View.OnClickListener listener) {
        View v = mLayoutInflator.inflate(R.layout.contact_list_popup_dialog_row, null);
        TextView label = (ZalteriaTextView) v.findViewById(R.id.contact_list_popup_dialog_row_nametv);
        if (labelColor != 0) {
            label.setTextColor(Utility.getResource().getColor(labelColor));
        }

        label.setText(title);
        if (leftImage != 0) {
            ImageView imageView = (ImageView) v.findViewById(R.id.contact_list_popup_dialog_row_leftimagev);
            imageView.setImageResource(leftImage);
            imageView.setVisibility(View.VISIBLE);
        }
        // GONE removes the footer from the layout entirely, so the row takes no space for it.
        if (!showFooterLayout) {
            View footerLayout = v.findViewById(R.id.contact_list_popup_dialog_row_footer_view);
            footerLayout.setVisibility(View.GONE);
        }
        if (listener != null) {
            v.setClickable(true);
            v.setOnClickListener(listener);
        } else {
            v.setClickable(false);
        }
        return v;
    }

    private class SmsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Starts InviteFriendActivity with no extras.
            Intent intent = new Intent(getActivity(), InviteFriendActivity.class);
            startActivity(intent);
            dismiss();
        }
    }

    private class EmailClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ZKProfile mActiveProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
            // A SIM profile gets the fixed invite body; any other profile gets the share-my-number
            // body, formatted with the profile's own number.
            String message = mActiveProfile.isSimProfile() ? Utility.getStringResource(R.string.EMAILINVITE_body) : String
                    .format(Utility.getStringResource(R.string.EMAIL_share_my_number_body),
                            mActiveProfile.getProfileNumber());

            // The recipient array always has exactly one element, and an empty or null address
            // becomes "".
            Utility.sendMail(new String[] { TextUtils.isEmpty(mEmailValue) ? "" : mEmailValue }, Utility.getStringResource(R.string.EMAILINVITE_subject),
                    message, mActivity);
            dismiss();
        }
    }


}
