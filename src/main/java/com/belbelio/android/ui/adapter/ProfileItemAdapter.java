package com.belbelio.android.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.belbelio.android.R;
import com.belbelio.android.util.ProfileImageCacher;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.util.cache.ImageFetcher;
import com.belbelio.android.widget.BadgeView;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView Adapter for showing the profile item list.
 *
 */
public class ProfileItemAdapter extends RecyclerView.Adapter<ProfileItemAdapter.ViewHolder> {
    /**
     * Own copy of the profiles; setProfiles replaces its contents and never keeps the caller's
     * list.
     */
    private List<ZKProfile> mProfiles = new ArrayList<>();

    public interface ProfileItemClickListener {
        void addProfile();

        void onProfileItemSelected(View convertView, View imageView, ZKProfile profile);
    }

    private int mItemCircleSize;
    private int mItemWidth;
    private Drawable mPlusDrawable;
    private ProfileItemClickListener mProfileItemClickListener;
    private ProfileImageCacher mImageCacher;
    private ImageFetcher mImageFetcher;
    private Activity mActivity;

    public ProfileItemAdapter(ProfileItemClickListener profileItemClickListener, int circleSize, Activity activity,
            ProfileImageCacher imageCacher, int itemWidth) {
        mProfileItemClickListener = profileItemClickListener;
        mItemCircleSize = circleSize;
        mActivity = activity;
        mImageCacher = imageCacher;
        mItemWidth = itemWidth;
        mPlusDrawable = ThemeUtil.convertThemeDrawable(R.drawable.profile_plus_icon,
                Utility.getColorResource(R.color.HOME_SCREEN_BOTTOM_new_profile_icon_color));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ZalteriaRoundImageView mProfileIv;
        private ZalteriaTextView mNameTv;
        private LinearLayout mMainProfileItem;
        private ImageView mStatusActionImage;
        private View centerImage;
        private BadgeView mBadgeView;

        public ViewHolder(View view, int circleSize, Activity activity, int itemWidth) {
            super(view);
            FrameLayout imageBackground = (FrameLayout) view.findViewById(R.id.main);

            // The cast holds only while R.id.main is the item's root view, because only the root
            // gets RecyclerView.LayoutParams when inflated against the RecyclerView.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) imageBackground.getLayoutParams();
            layoutParams.width = itemWidth;
            imageBackground.setLayoutParams(layoutParams);

            mProfileIv = (ZalteriaRoundImageView) view.findViewById(R.id.profile_item_icon);
            mStatusActionImage = (ImageView) view.findViewById(R.id.status_action_image);
            centerImage = view.findViewById(R.id.whole_center_image);

            // The profile icon's parent must be a RelativeLayout or this cast fails.
            RelativeLayout.LayoutParams profileImageParams = (RelativeLayout.LayoutParams) mProfileIv.getLayoutParams();
            profileImageParams.height = circleSize;
            profileImageParams.width = circleSize;
            mProfileIv.setLayoutParams(profileImageParams);

            mProfileIv.setBorderWidth(Utility.convertDpToPixel(1.0F));
            mProfileIv.setBorderColor(Utility.getColorResource(R.color.profile_item_border_color));
            int textSize = (int) Utility.convertSpToPixel(18.0F);
            mProfileIv.setTextSize(textSize, false);

            mNameTv = (ZalteriaTextView) view.findViewById(R.id.profile_item_title);
            mMainProfileItem = (LinearLayout) view.findViewById(R.id.main_item);

            View badgeView = view.findViewById(R.id.badge_item);

            if (ZalteriaUIUtil.isTablet(view.getContext())) {
                // badge parent view
                FrameLayout.LayoutParams badgeParentParams = (FrameLayout.LayoutParams) badgeView.getLayoutParams();
                badgeParentParams.height = circleSize;
                badgeParentParams.width = circleSize;
                badgeParentParams.gravity = Gravity.CENTER;
                badgeView.setLayoutParams(badgeParentParams);
            }
            // badge size scales with the circle size
            int radius = (int) (circleSize * 0.19) * 2;
            mBadgeView = new BadgeView(activity, badgeView, radius);
            mBadgeView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * A SIM profile's total adds the global IM badge count, and other profiles add their voicemail
     * count instead. A total of zero or less hides the badge.
     */
    private void updateBadge(BadgeView view, ZKProfile profile) {
        // sms/mms badge count
        int mSMSBadge = ZalteriaSDK.getProfileManager().getSMSBadgeCount(profile.getProfileId());
        // unseen call log count
        int mMissedCallLog = ZalteriaSDK.getProfileManager().getTotalUnseenCallLogs(profile.getId());
        if (profile.isSimProfile()) {
            int trueIMBadge = ZalteriaSDK.getIMManager().getIMBadgeNumber();
            int sim = mSMSBadge + mMissedCallLog + trueIMBadge;
            if (sim > 0) {
                view.setText(String.valueOf(sim));
                view.show();
            } else {
                // The text is cleared as well so a recycled badge never keeps an earlier count.
                view.setText("");
                view.hide();
            }

        } else {
            // get voicemail badge count
            int mVoiceMailBadge = ZalteriaSDK.getProfileManager().getVoiceMailBadgeCount(profile.getProfileId());
            mVoiceMailBadge = mVoiceMailBadge + mSMSBadge + mMissedCallLog;
            if (mVoiceMailBadge > 0) {
                view.setText(String.valueOf(mVoiceMailBadge));
                view.show();
            } else {
                view.setText("");
                view.hide();
            }
        }
    }

    /**
     * Fallback when no image file is usable: initials from the label, or the default image when
     * the label is null or empty.
     */
    private void updateEmptyProfile(String name, ZalteriaRoundImageView profileImage, ZKProfile profile) {
        if (!TextUtils.isEmpty(name)) {
            String chars = StringUtil.generateAbbreviation(name);
            profileImage.drawRoundChar(chars);
        } else {
            profileImage.setImageResource(R.drawable.default_user_image);
        }
    }

    @Override
    public int getItemCount() {
        // maximum 4 profiles can be shown, one spot reserved for adding new profile
        int maxProfilesDisplayed = Utility.getResource().getInteger(R.integer.HOME_SCREEN_Total_Non_Active_Profile);
        // With -1 the list is the profiles plus one add slot, except at exactly 4 profiles, where
        // no add slot is shown. So 3 profiles give 4 items, 4 give 4 and 5 give 6. Any other value
        // is used as a fixed count, capped at the profiles plus one add slot.
        return maxProfilesDisplayed == -1 ? mProfiles.size() + (mProfiles.size() == 4 ? 0 : 1)
                : Math.min(maxProfilesDisplayed, mProfiles.size() + 1);
    }

    public void setProfiles(List<ZKProfile> profiles) {
        mProfiles.clear();
        if (profiles != null) {
            mProfiles.addAll(profiles);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The add slot is the position just past the last profile, and it exists only when
        // getItemCount counted it.
        if (position == mProfiles.size()) {// create new profile option
            // Holders are recycled, so every view touched by the profile branch is reset here.
            holder.mNameTv.setText(R.string.MENU_New_text);
            holder.mStatusActionImage.setVisibility(View.GONE);
            holder.mStatusActionImage.setImageBitmap(null);
            holder.mProfileIv.setImageDrawable(mPlusDrawable);
            holder.mProfileIv.setBGColor(Utility.getColorResource(R.color.new_profile_color));
            holder.mProfileIv.setBorderColor(Utility.getColorResource(R.color.new_profile_border_color));
            holder.mMainProfileItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mProfileItemClickListener.addProfile();
                }

            });

            holder.mBadgeView.hide();

        } else {
            // The badge is hidden first and then recomputed by updateBadge, so a recycled holder
            // never shows a stale badge.
            holder.mBadgeView.hide();
            holder.mProfileIv.setBorderColor(Color.WHITE);
            holder.mProfileIv.setTextSize((int) Utility.convertSpToPixel(18.0F), false);
            final ZKProfile profile = mProfiles.get(position);
            // The label also feeds the initials fallback, so SIM profiles show the SIM string's
            // initials.
            String mainLabel = profile.isSimProfile() ? Utility.getStringResource(R.string.MENU_SIM_no_text)
                    : profile.getProfileName();
            ZalteriaUIUtil.updateAvailability(profile, holder.mStatusActionImage);
            holder.mNameTv.setText(mainLabel);
            holder.mProfileIv.setBorderColor(Utility.getColorResource(R.color.profile_item_border_color));
            Uri profileImageUri = profile.getProfileImageUri();

            // The image is loaded only when the URI has a non-empty path that exists on disk.
            // Otherwise the item falls back to initials.
            if (profileImageUri != null && !TextUtils.isEmpty(profileImageUri.getPath())) {
                File file = new File(profileImageUri.getPath());
                if (file.exists()) {
                    mImageCacher.loadImage(profileImageUri.getPath(), holder.mProfileIv);
                    holder.mProfileIv.setBorderColor(Utility.getColorResource(R.color.profile_item_border_color));
                } else {
                    updateEmptyProfile(mainLabel, holder.mProfileIv, profile);
                }
            } else {
                updateEmptyProfile(mainLabel, holder.mProfileIv, profile);
            }
            holder.mMainProfileItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // on profile select
                    mProfileItemClickListener.onProfileItemSelected(holder.mProfileIv, holder.centerImage, profile);
                }
            });
            updateBadge(holder.mBadgeView, profile);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // Inflating with the parent but without attaching gives the root RecyclerView layout
        // params, which the ViewHolder constructor casts.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_screen_profile_item, parent, false);
        return new ViewHolder(v, mItemCircleSize, mActivity, mItemWidth);
    }
}
