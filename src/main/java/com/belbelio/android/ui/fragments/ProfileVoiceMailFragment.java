/*
 * Shows a profile's voicemail setting as two clickable rows, in either a main mode or an on/off
 * mode chosen by a launch argument. In main mode, row 1 shows the current On/Off state and row 2
 * leads to the greeting screen. In on/off mode, the rows offer On and Off, and a tick marks the
 * active choice. The active profile is fetched in onResume and read by updateScreen. Clicks either
 * change the profile directly (on/off mode) or open the other screen, either in the dual-pane host
 * or in a new activity.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbelio.android.R;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

public class ProfileVoiceMailFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Argument key for the mode flag; onAttach reads it into mIsOnOffScreen.
	 */
	private static final String BUNDLE_IS_ON_OFF_SCREEN = "is_on_off_screen";

	/**
	 * Row tags that onClick matches against; the two values only need to differ from each other.
	 */
	private static final int TAG_ROW_1 = 0;
	private static final int TAG_ROW_2 = 2;

	private ImageView mFirstImage;
	private ZalteriaTextView mFirstViewTxt;
	private RelativeLayout mFirstLayout;

	private ImageView mSecondImage;
	private ZalteriaTextView mSecondViewTxt;
	private RelativeLayout mSecondLayout;

	private String mOnString;
	private String mOffString;

	/**
	 * Selects the mode; onCreateView and updateScreen both branch on it, so it must be read from
	 * the arguments before the view is built.
	 */
	private boolean mIsOnOffScreen = false;

	/**
	 * Null until onResume, which refreshes it every time the fragment comes back into view.
	 */
	private ZKProfile mCurrentProfile;

	/**
	 * Builds the arguments for this screen; passing true opens the on/off variant, as onClick does
	 * when row 1 is tapped in main mode.
	 */
	public static Bundle getVoiceMailMainBundle(boolean isOnOfdScreen) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(BUNDLE_IS_ON_OFF_SCREEN, isOnOfdScreen);
		bundle.putInt("id", DefaultScreenResolver.ID_PROFILE_SETTING_VOICE_MAIL);
		return bundle;
	}

	/**
	 * Row 2 is disabled and greyed when voicemail is off, so the greeting screen can only be
	 * reached while voicemail is on.
	 */
	private void updateMainScreen(boolean isVoiceMailOn) {
		mFirstViewTxt.setText(isVoiceMailOn ? mOnString : mOffString);
		mSecondLayout.setEnabled(isVoiceMailOn);
		mSecondViewTxt
				.setTextColor(isVoiceMailOn ? Utility.getResource().getColor(
						R.color.text_color) : Utility.getResource().getColor(
						R.color.sub_text_color));
	}

	/**
	 * The colours and ticks are mirrored: on gives row 1 the main colour and a visible tick, and
	 * off gives them to row 2.
	 */
	private void updateOnOffScreen(boolean isVoiceMailOn) {
		mFirstViewTxt
				.setTextColor(isVoiceMailOn ? Utility.getResource().getColor(
						R.color.text_color) : Utility.getResource().getColor(
						R.color.sub_text_color));
		mSecondViewTxt.setTextColor(!isVoiceMailOn ? Utility.getResource()
				.getColor(R.color.text_color) : Utility.getResource().getColor(
				R.color.sub_text_color));

		mFirstImage.setVisibility(isVoiceMailOn ? View.VISIBLE : View.GONE);
		mSecondImage.setVisibility(!isVoiceMailOn ? View.VISIBLE : View.GONE);
	}

	/**
	 * Both Default and Custom count as on, and any other setting counts as off; for example,
	 * Custom leads to the tick on the On row.
	 */
	private void updateScreen() {
		boolean isVoiceMailOn = false;
		ZKProfile.VoiceMailSetting voiceMailSetting = mCurrentProfile
				.getVoiceMailSetting();
		if (voiceMailSetting == ZKProfile.VoiceMailSetting.Default
				|| voiceMailSetting == ZKProfile.VoiceMailSetting.Custom) {
			isVoiceMailOn = true;
		}

		// The view text set in onCreateView differs by mode, so only the matching refresh method
		// applies.
		if (mIsOnOffScreen) {
			updateOnOffScreen(isVoiceMailOn);
		} else {
			updateMainScreen(isVoiceMailOn);
		}
	}

	@Override
	public void onClick(View view) {

		int tag = (Integer) view.getTag();

		if (tag == TAG_ROW_1) {
			if (mIsOnOffScreen) {
				mCurrentProfile.enableDefaultVoiceMail();
			} else {
				// In a dual-pane host, the on/off screen is shown in place and the method returns
				// early, so the refresh below is skipped.
				if (mActivity instanceof MainMenuItemsActivity
						&& ((MainMenuItemsActivity) mActivity).isDualPane()) {
					((MainMenuItemsActivity) mActivity)
							.showProfileVoiceMailOnOffInDualPane();
					return;
				}
				Intent intent = new Intent(getActivity(),
						SimpleDefaultActivity.class);
				intent.putExtras(getVoiceMailMainBundle(true));
				startActivity(intent);
			}
		} else if (tag == TAG_ROW_2) {
			if (mIsOnOffScreen) {
				mCurrentProfile.disableVoiceMail();
			} else {
				if (mActivity instanceof MainMenuItemsActivity
						&& ((MainMenuItemsActivity) mActivity).isDualPane()) {
					((MainMenuItemsActivity) mActivity)
							.showSetProfileVoiceMailInDualPane();
					return;
				}
				Intent intent = new Intent(getActivity(),
						SimpleDefaultActivity.class);
				intent.putExtras(ProfileSetVoiceMailFragment.getBundle());
				startActivity(intent);
			}
		}

		// Reached after the profile change in on/off mode, so the ticks follow the new setting
		// right away.
		updateScreen();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes, so the fields set in onAttach
		// persist.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle args = getArguments();
		if (args != null) {
			// A missing argument bundle leaves main mode in place.
			mIsOnOffScreen = args.getBoolean(BUNDLE_IS_ON_OFF_SCREEN, false);
		}

		mOnString = Utility.getStringResource(R.string.COMMON_On);
		mOffString = Utility.getStringResource(R.string.COMMON_Off);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so layout params from a container are not applied to the
		// root.
		View view = inflater.inflate(R.layout.fragment_profile_voice_mail_main,
				null);
		mFirstLayout = RelativeLayout.class.cast(view
				.findViewById(R.id.voice_mail_row_1));
		mFirstViewTxt = ZalteriaTextView.class.cast(view
				.findViewById(R.id.voice_mail_row_1_txt));
		mFirstImage = ImageView.class.cast(view
				.findViewById(R.id.voice_mail_row_1_img));

		mSecondLayout = RelativeLayout.class.cast(view
				.findViewById(R.id.voice_mail_row_2));
		mSecondViewTxt = ZalteriaTextView.class.cast(view
				.findViewById(R.id.voice_mail_row_2_txt));
		mSecondImage = ImageView.class.cast(view
				.findViewById(R.id.voice_mail_row_2_img));

		int iconColor = Utility.getColorResource(R.color.voice_mail_tick_icon_color);

		mFirstImage.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.tick, iconColor));
		mSecondImage.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.tick, iconColor));

		mFirstLayout.setTag(TAG_ROW_1);
		mSecondLayout.setTag(TAG_ROW_2);

		mFirstLayout.setOnClickListener(this);
		mSecondLayout.setOnClickListener(this);

		// Fixed labels are set here; updateScreen later adjusts only colours, visibility, and main
		// mode's row 1 text.
		if (mIsOnOffScreen) {
			mFirstViewTxt.setText(mOnString);
			mSecondViewTxt.setText(mOffString);
		} else {
			mFirstViewTxt.setText(mOnString);
			mSecondViewTxt
					.setText(Utility.getStringResource(R.string.COMMON_Greetings));

			// Ticks are used only in on/off mode, so main mode hides them from the start.
			mFirstImage.setVisibility(View.GONE);
			mSecondImage.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();

		updateScreen();
	}
}
