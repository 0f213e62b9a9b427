/*
 * Shows a rating prompt dialog, built on the invite-friends layout, in either a positive or a
 * negative variant chosen by a launch argument. The positive variant's main button opens the app's
 * store listing. The negative variant's main button starts a support mail. The main button also
 * records that the user interacted with the rating prompt, while the cancel button only closes the
 * dialog. On detach, a RatingDialogActivity host is told that the dialog finished.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.RatingDialogActivity;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;

public class RatingDialogFragment extends BaseDialogFragment {

    /**
     * Argument key for the variant flag; getBundle writes it and onAttach reads it.
     */
    private static final String INTENT_IS_POSITIVE_RATE_SCREEN = "intent_is_positive_screen";

    private ZalteriaButton mInviteButton;
    private ZalteriaButton mCancelButton;
    private TextView mTitle;
    private TextView mDescription;
    /**
     * Defaults to the positive variant, both here and when the argument is absent.
     */
    private boolean mIsPositiveRateSceen = true;

    public static Bundle getBundle(boolean isPositiveScreen) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(INTENT_IS_POSITIVE_RATE_SCREEN, isPositiveScreen);

        return bundle;
    }

    /**
     * Needs the views from onCreateView, so it is called at the end of that method. Only the
     * negative variant puts the app name into its button text; the positive variant puts the store
     * name into its description.
     */
    private void updateView() {
        String title = null;
        String description = null;
        String inviteButton = null;
        String cancelButton = null;

        if (mIsPositiveRateSceen) {
            title = Utility.getStringResource(R.string.RATING_POSITIVE_POPUP_title);
            description = String.format(
                    Utility.getStringResource(R.string.RATING_POSITIVE_POPUP_description),
                    "Play Store");
            inviteButton = Utility.getStringResource(R.string.RATING_POSITIVE_POPUP_button);
            cancelButton = Utility.getStringResource(R.string.COMMON_NO_THANKS);
        } else {
            title = Utility.getStringResource(R.string.RATING_NEGATIVE_POPUP_title);
            description = Utility.getStringResource(R.string.RATING_NEGATIVE_POPUP_description);
            inviteButton = String.format(Utility.getStringResource(R.string.RATING_NEGATIVE_POPUP_button),
                    Utility.getAppName());
            cancelButton = Utility.getStringResource(R.string.COMMON_NO_THANKS);
        }

        mTitle.setText(title);
        mDescription.setText(description);
        mInviteButton.setText(inviteButton);
        mCancelButton.setText(cancelButton);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        if (args != null) {
            mIsPositiveRateSceen = args.getBoolean(INTENT_IS_POSITIVE_RATE_SCREEN, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no title, the dialog's top area is left to the layout's own title view.
        setShowsDialog(true);
        int style = STYLE_NO_TITLE;
        int theme = 0;
        setStyle(style, theme);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_invite_friends, null);
        mInviteButton = (ZalteriaButton) view.findViewById(R.id.btn_invite_friends);
        mCancelButton = (ZalteriaButton) view.findViewById(R.id.btn_cancel);
        ImageView coinIcon = (ImageView) view.findViewById(R.id.coin_icon);
        // The shared invite layout carries a coin icon that is not used by this prompt.
        coinIcon.setVisibility(View.GONE);
        mTitle = (TextView) view.findViewById(R.id.title);
        mDescription = (TextView) view.findViewById(R.id.description);

        mTitle.setGravity(Gravity.LEFT);
        mDescription.setGravity(Gravity.LEFT);

        mInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPositiveRateSceen) {
                    Utility.openAppInGooglePlay(mActivity);
                } else {
                    ZalteriaUIUtil.sendSupportMail(mActivity);
                }
                // Runs for both variants after the chosen action has started, and before the
                // dialog closes.
                ZalteriaUIUtil.setRatingInteracted();
                RatingDialogFragment.this.dismiss();
            }
        });

        ZalteriaColorButton drawable = new ZalteriaColorButton(mActivity, mActivity.getResources()
                .getColor(R.color.color_button_color));

        Utility.setBackground(mInviteButton, drawable.getDrawable());

        // Cancel does not record an interaction, so only the main button marks the prompt as
        // handled.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingDialogFragment.this.dismiss();
            }
        });

        drawable = new ZalteriaColorButton(mActivity, mActivity.getResources()
                .getColor(R.color.cancel_button_color));
        Utility.setBackground(mCancelButton, drawable.getDrawable());

        updateView();

        // A tap outside the dialog closes it, as the cancel button does, without recording an
        // interaction.
        getDialog().setCanceledOnTouchOutside(true);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Only a RatingDialogActivity host is notified, and it is cast to the listener interface
        // to receive onFinishDialog.
        if (mActivity instanceof RatingDialogActivity) {
            RatingFragmentListener rateFragmentListener = (RatingFragmentListener) mActivity;
            if (rateFragmentListener != null) {
                rateFragmentListener.onFinishDialog();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is closed whenever the fragment pauses, so it does not reappear when the
        // screen resumes.
        dismiss();
    }

    /**
     * Implemented by the host activity to learn when the dialog has gone; onDetach calls it.
     */
    public interface RatingFragmentListener {
        void onFinishDialog();
    }
}
