/*
 * Shows the three availability choices of the active profile (on, off, do-not-disturb) and marks
 * the current one with a tick. onAttach loads the active profile, and onCreateView needs it to
 * draw the first tick, so that order must hold. Each row carries its availability as a view tag,
 * and one shared click handler reads the tag. Switching on applies at once; off and do-not-disturb
 * first show a confirm dialog, and only its OK button changes the profile and the ticks.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbelio.android.R;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaDialog;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

/**
 * fragment class of default avaialbility scene.
 */
public class ProfileAvailabilityFragment extends BaseFragment implements View.OnClickListener{

	private RelativeLayout mProfileOnLayout;
	private RelativeLayout mProfileOFFLayout;
	private RelativeLayout mProfileDNDLayout;
	
	private ImageView mProfileOnImg;
	private ImageView mProfileOFFImg;
	private ImageView mProfileDNDImg;
    /**
     * Set in onAttach and used by every click and by the first tick drawn, so it must exist before
     * the view is created.
     */
    private ZKProfile mCurrentProfile;	
	
	/**
	 * OK writes the new status to the profile and then moves the tick; Cancel leaves both
	 * unchanged.
	 */
	private void showConfirmAlert(final ZKProfile.Availability availability, String message){
		DialogUtil.showAlert(getActivity(), message, Utility.getStringResource(R.string.COMMON_ok), new ZalteriaDialog.OnPositiveButtonClickListener() {
			
			@Override
			public void onClick() {
				mCurrentProfile.updateAvailabilityStatus(availability);
				updateStatus(availability);
			}
		}, Utility.getStringResource(R.string.COMMON_cancel), new ZalteriaDialog.OnNegativeButtonClickListener() {
			
			@Override
			public void onClick() {
				
			}
		});
	}
	
	/**
	 * Shows at most one tick: the one matching the given status. A status other than these three
	 * hides all of them.
	 */
	private void updateStatus(ZKProfile.Availability availability){
		mProfileOnImg.setVisibility(availability == ZKProfile.Availability.On ? View.VISIBLE : View.GONE);
		mProfileOFFImg.setVisibility(availability == ZKProfile.Availability.Off ? View.VISIBLE : View.GONE);
		mProfileDNDImg.setVisibility(availability == ZKProfile.Availability.DoNotDisturb ? View.VISIBLE : View.GONE);
	}
	
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);

    	mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
    }

    @Override
    public void onClick(View v) {
    	// The tag was set in onCreateView to the availability that row stands for.
    	ZKProfile.Availability status = (ZKProfile.Availability)v.getTag();

        if (status == ZKProfile.Availability.Off) {
        	String message = Utility.getStringResource(R.string.AVAILABILITY_DND_voicemail_off_confirm_alert_msg);
    		showConfirmAlert(status, message);
        } else if(status == ZKProfile.Availability.DoNotDisturb) {
        	ZKProfile.VoiceMailSetting voiceMailSetting = mCurrentProfile.getVoiceMailSetting();
        	String message;
        	// With default or custom voicemail the do-not-disturb dialog uses the voicemail-on
        	// text; any other setting uses the same voicemail-off text as the off choice.
        	if(voiceMailSetting == ZKProfile.VoiceMailSetting.Default 
        			|| voiceMailSetting == ZKProfile.VoiceMailSetting.Custom) {
        		message = Utility.getStringResource(R.string.AVAILABILITY_DND_voicemail_on_confirm_alert_msg);
        	} else {
        		message = Utility.getStringResource(R.string.AVAILABILITY_DND_voicemail_off_confirm_alert_msg);
        	}
    		showConfirmAlert(status, message);
        } else {
	    	// Only the on choice reaches this branch, and it is applied without asking.
	    	mCurrentProfile.updateAvailabilityStatus(status);
			updateStatus(status);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_availability, null);
		
		mProfileOnLayout = (RelativeLayout)view.findViewById(R.id.availability_on);
		mProfileOFFLayout = (RelativeLayout)view.findViewById(R.id.availability_off);
		mProfileDNDLayout = (RelativeLayout)view.findViewById(R.id.availability_dnd);
		
		mProfileOnImg = (ImageView)view.findViewById(R.id.availability_on_img);
		mProfileOFFImg = (ImageView)view.findViewById(R.id.availability_off_img);
		mProfileDNDImg = (ImageView)view.findViewById(R.id.availability_dnd_img);
		
		// The same tinted tick image is used for all three rows; visibility alone shows which one
		// is selected.
		int colorId = Utility.getColorResource(R.color.voice_mail_tick_icon_color);
		mProfileOnImg.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.tick, colorId));
		mProfileOFFImg.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.tick, colorId));
		mProfileDNDImg.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.tick, colorId));
		
		mProfileOnLayout.setTag(ZKProfile.Availability.On);
		mProfileOFFLayout.setTag(ZKProfile.Availability.Off);
		mProfileDNDLayout.setTag(ZKProfile.Availability.DoNotDisturb);
		
		mProfileOnLayout.setOnClickListener(this);
		mProfileOFFLayout.setOnClickListener(this);
		mProfileDNDLayout.setOnClickListener(this);
		
		// Draws the tick for the status the profile has now, before the user taps anything.
		updateStatus(mCurrentProfile.getAvailabilityStatus());
		
		return view;
	}
}
