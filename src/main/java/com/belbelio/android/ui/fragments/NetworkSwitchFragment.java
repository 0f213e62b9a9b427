/*
 * Shows a full-screen, transparent dialog where the user picks one of three network modes, stored
 * as an int under "network_mode" through the preference helper: 0 for the Wi-Fi/mobile data row, 1
 * for local access and 2 for callback. onCreateView reads the stored mode to place the tick. It
 * greys out and disables rows depending on the call-through number, the tablet flag and a feature
 * toggle. It also tags each clickable view so onClick can route by tag. Every click dismisses the
 * dialog. When the fragment detaches, the host's onFinished runs, unless help was chosen, in which
 * case only showHelp was called.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.belbelio.android.R;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaPreferenceUtil;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

public class NetworkSwitchFragment extends DialogFragment implements
		View.OnClickListener {

    public static final String KEY_IS_TABLET = "is_tablet";
    public static final String KEY_IS_DUAL_PANE = "is_dual_pane";
    public static final String KEY_FRAME_WIDTH = "frame_width";

	/**
	 * Tag values stored on the clickable views in onCreateView and read back in onClick; they
	 * differ from the saved mode numbers, so the GSM tag 1 saves mode 0.
	 */
	private final int VIEW_TAG_CANCEL = 0;
	private final int VIEW_TAG_GSM = 1;
	private final int VIEW_TAG_LOCAL_ACCESS = 2;
	private final int VIEW_TAG_CALLBACK = 3;
	private final int VIEW_TAG_HELP = 4;

	private ImageView mGCMSelectIcon;
	private ImageView mLocalAccessSelectIcon;
	private ImageView mCallbackSelectIcon;

	/**
	 * Set only by the help row; it makes showUpdate skip onFinished, so choosing help does not
	 * also report completion.
	 */
	private boolean mIsHelpClicked = false;
	private OnDialogListener mOnDialogListener;
    private LinearLayout mTopLayout;
    private boolean mIsTablet = false;
    private boolean mIsDualPane = false;
    /**
     * -1 means no width was supplied; onCreateView applies right padding only for a positive value
     * in dual-pane mode.
     */
    private float mFrameWidth = -1;

	public static interface OnDialogListener {
		public void onFinished();
		public void showHelp();
	}

	public NetworkSwitchFragment() {
	}

    /**
     * Builds the arguments that onCreate reads back; the result must be passed to setArguments
     * before the fragment is shown.
     */
    public static Bundle getBundle(boolean isTablet, boolean isDualPane, float frameWidth) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_TABLET, isTablet);
        bundle.putBoolean(KEY_IS_DUAL_PANE, isDualPane);
        bundle.putFloat(KEY_FRAME_WIDTH, frameWidth);
        return bundle;
    }
	
	/**
	 * Persists first, then updates the ticks, so the stored value and the visible selection agree.
	 */
	private void saveNetworkMode(int networkMode) {
        ZalteriaPreferenceUtil.getInstance().setIntValue("network_mode", networkMode);
		setNetworkMode(networkMode);
	}
	
	/**
	 * Exactly one tick shows for 0, 1 or 2, and any other value hides all three; INVISIBLE rather
	 * than GONE leaves the row layout unchanged.
	 */
	private void setNetworkMode(int networkMode) {
		mGCMSelectIcon.setVisibility(networkMode == 0 ? View.VISIBLE : View.INVISIBLE);
		mLocalAccessSelectIcon.setVisibility(networkMode == 1 ? View.VISIBLE : View.INVISIBLE);
		mCallbackSelectIcon.setVisibility(networkMode == 2 ? View.VISIBLE : View.INVISIBLE);
	}

	private void showUpdate() {
		if (mOnDialogListener != null && mIsHelpClicked != true) {
			mOnDialogListener.onFinished();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnDialogListener, otherwise this cast throws
		// ClassCastException on attach.
		mOnDialogListener = (OnDialogListener) activity;
	}

	@Override
	public void onClick(View v) {
		// Every view given this listener in onCreateView also gets an Integer tag, and the
		// unboxing here relies on that pairing.
		int viewTag = (Integer) v.getTag();
		switch (viewTag) {
			case VIEW_TAG_CANCEL:
				break;
			case VIEW_TAG_GSM:
				saveNetworkMode(0);
				break;
			case VIEW_TAG_LOCAL_ACCESS:
				saveNetworkMode(1);
				break;
			case VIEW_TAG_CALLBACK:
				saveNetworkMode(2);
				break;
			case VIEW_TAG_HELP:
				mIsHelpClicked = true;
				mOnDialogListener.showHelp();
				break;
		}
		// Every tag ends by dismissing, including cancel and help; for help, showHelp runs before
		// the dialog closes.
		dismiss();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mIsTablet = getArguments().getBoolean(KEY_IS_TABLET, false);
            mIsDualPane = getArguments().getBoolean(KEY_IS_DUAL_PANE, false);
            mFrameWidth = getArguments().getFloat(KEY_FRAME_WIDTH, -1);
        }
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// This call and the matching one in onCreateView are superseded in onStart, which sets the
		// flag to false and handles outside taps with a touch listener.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setCanceledOnTouchOutside(true);
		View view = inflater.inflate(R.layout.dialog_fragment_network_switch, null);
        // A null or empty call-through number greys the local access row and leaves it without a
        // click listener; its tag is still set but is never read.
        boolean isCallbackDisabled = TextUtils.isEmpty(InnerAPI.getVykeManager().getCallThroughNumber());
		RelativeLayout gcmLayout = (RelativeLayout) view.findViewById(R.id.gsm_layout);
		RelativeLayout localAccessLayout = (RelativeLayout) view.findViewById(R.id.local_access_layout);
		RelativeLayout callbackLayout = (RelativeLayout) view.findViewById(R.id.callback_layout);
		RelativeLayout helpLayout = (RelativeLayout) view.findViewById(R.id.help_layout);

        mTopLayout = (LinearLayout) view.findViewById(R.id.network_switch_top_layout);
		mGCMSelectIcon = (ImageView) view.findViewById(R.id.wifi_mobile_data_select_icon);
		mLocalAccessSelectIcon = (ImageView) view.findViewById(R.id.local_access_select_icon);
		mCallbackSelectIcon = (ImageView) view.findViewById(R.id.callback_select_icon);
		
		ImageView cancelIcon = (ImageView) view.findViewById(R.id.cancel_image);
		ImageView gcmIcon = (ImageView) view.findViewById(R.id.wifi_mobile_data_icon);
		final ImageView localAccessIcon = (ImageView) view.findViewById(R.id.local_access_icon);
		ImageView callbackIcon = (ImageView) view.findViewById(R.id.callback_icon);
		
		int postColor = Utility.getColorResource(R.color.network_switch_screen_item_color);
		int disabledColor = Color.parseColor("#666666");
		
		cancelIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.bullet_menu_close, postColor));
		gcmIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.globe, postColor));
		mGCMSelectIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.tick, postColor));
		mLocalAccessSelectIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.tick, postColor));
		mCallbackSelectIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.tick, postColor));
		
		if (!isCallbackDisabled) {
			localAccessIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.g_s_m, postColor));
		} else {
			localAccessIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.g_s_m, disabledColor));
			ZalteriaTextView localAccessText = (ZalteriaTextView) view.findViewById(R.id.local_access_text);
			localAccessText.setTextColor(disabledColor);
		}

		callbackIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.icon_menu_callback, postColor));
		
		cancelIcon.setTag(VIEW_TAG_CANCEL);
		gcmLayout.setTag(VIEW_TAG_GSM);
		localAccessLayout.setTag(VIEW_TAG_LOCAL_ACCESS);
		callbackLayout.setTag(VIEW_TAG_CALLBACK);
		helpLayout.setTag(VIEW_TAG_HELP);

		cancelIcon.setOnClickListener(this);
		gcmLayout.setOnClickListener(this);
		// Example: with no call-through number, tapping the local access row does nothing, and the
		// stored mode stays as it was.
		if (!isCallbackDisabled) {
			localAccessLayout.setOnClickListener(this);
		}
		callbackLayout.setOnClickListener(this);
		helpLayout.setOnClickListener(this);

		// Runs after the listeners are attached, so clearing them here wins: on tablets the local
		// access and callback rows are grey and inert whatever the call-through number.
		if (mIsTablet) {
			localAccessIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.g_s_m, disabledColor));
			ZalteriaTextView localAccessText = (ZalteriaTextView) view.findViewById(R.id.local_access_text);
			localAccessText.setTextColor(disabledColor);
			callbackIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.icon_menu_callback, disabledColor));
			ZalteriaTextView callbackText = (ZalteriaTextView) view.findViewById(R.id.callback_text);
			callbackText.setTextColor(disabledColor);

			localAccessLayout.setOnClickListener(null);
			callbackLayout.setOnClickListener(null);
		}

		// Defaults to 0 when nothing has been saved, so the Wi-Fi/mobile data row is ticked on
		// first use.
		setNetworkMode(ZalteriaPreferenceUtil.getInstance().getIntValue(
                "network_mode", 0));

        // Shifts the content left by the frame width; for example, 320.7 becomes 320 pixels after
        // the int cast.
        if (mIsDualPane && mFrameWidth > 0) {
            view.setPadding(0, 0, (int) mFrameWidth, 0);
        }
		
		// When the resource flag is true, both rows leave the layout entirely, which makes the
		// greying and listener setup above moot.
		if(getResources().getBoolean(R.bool.feature_toggle)) {
			localAccessLayout.setVisibility(View.GONE);
			callbackLayout.setVisibility(View.GONE);
		}
		
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Completion is reported only once the fragment leaves its activity, after dismissal;
		// showUpdate skips it if help was selected.
		showUpdate();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Calls onResume directly on the target fragment, if one was set, once the dialog is
		// dismissed.
		if (getTargetFragment() != null) {
			getTargetFragment().onResume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// Because the window is made full screen and transparent below, every tap lands on
			// this view: taps outside mTopLayout's on-screen bounds dismiss the dialog, and taps
			// inside return false and pass through.
			getView().setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {

                    //Dismiss on touching anywhere outside the top layout...
                    float x = event.getRawX();
                    float y = event.getRawY();
                    int[] location = new int[2];
                    mTopLayout.getLocationOnScreen(location);
                    // Raw coordinates are screen-based, which matches getLocationOnScreen.
                    // Example: a top layout at (100, 200) sized 300x400 covers x 100..400 and y
                    // 200..600, so a tap at (450, 300) dismisses while (250, 300) does not; edges
                    // count as inside.
                    if ((x < location[0])
                            || (x > location[0] + mTopLayout.getWidth())
                            || (y < location[1])
                            || (y > location[1] + mTopLayout.getHeight())) {
                        dismiss();
                        return true;
                    }

					return false;
				}
			});
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(true);
			// Outside-cancel is turned off because the window fills the screen; the touch listener
			// above does that job relative to mTopLayout.
			dialog.setCanceledOnTouchOutside(false);
		}
	}
}
