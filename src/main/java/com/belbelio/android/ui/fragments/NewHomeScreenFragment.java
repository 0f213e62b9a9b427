/*
 * Drives the home dashboard: a centered picture of the current profile with its name, number and
 * expiry, a ring of six shortcut buttons around it, a horizontal strip of the other profiles, and
 * a credit banner that cycles between the total balance and each bundle. Lifecycle callbacks do
 * the wiring: onStart and onStop register and drop the SDK profile listeners, while onResume and
 * onPause register and drop the credit receiver and the chat-list listener and start or stop the
 * credit and badge handlers. The profile, image and chat-list listeners all lead to
 * updateProfileList. That method dedupes the strip, rebinds the fourth and sixth ring slots for
 * the profile type, refreshes the dashboard and schedules updateBadge.
 */
package com.belbelio.android.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belbelio.android.R;
import com.belbelio.android.controller.Session;
import com.belbelio.android.interfaces.ZalteriaCreditInterface;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.GeneralVideoWebViewActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.PurchaseProfileActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.activity.UpdateEmailActivity;
import com.belbelio.android.ui.adapter.ProfileItemAdapter;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.ProfileImageCacher;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaSettingPreferences;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.util.cache.ImageCache;
import com.belbelio.android.widget.BadgeView;
import com.belbelio.android.widget.CircleLayout;
import com.belbelio.android.widget.Triangle;
import com.belbelio.android.widget.TypingProgressBar;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDashboardProfileShadow;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKFileTransferListener;
import com.zalteria.sdk.android.ZKFileTransferOperation;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKProfileManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Acts as the ProfileItemAdapter's click listener, so taps in the profile strip call back into
 * addProfile and onProfileItemSelected here.
 */
public class NewHomeScreenFragment extends BaseFragment implements ProfileItemAdapter.ProfileItemClickListener, ZalteriaCreditInterface {
	
	private static final String TAG = "NewHomeScreenFragment";
	
	private static final boolean DBG = true;
	
	private ZalteriaRoundImageView mCenterActionButton;
	
	private ZalteriaTextView mTopTextView;
	
	private LinearLayout mCircleLayoutParent;
	
	private RelativeLayout mCenterItems;	
	
	private ImageView mHiddenView;
	
	private ZalteriaTextView mCreditAmountTv;
	
	private ImageView availabilityStatusImg;
	
	/**
	 * Both handlers bind to the looper of the thread that constructs the fragment, and their
	 * runnables touch views, so they rely on that being the UI thread.
	 */
	private final Handler mCreditHandler = new Handler();
	
	private final Handler updateBadgeHandler = new Handler();
	
	/**
	 * Position in the credit rotation. -1 means the next CreditRunnable pass shows the total
	 * balance, and 0 to n-1 picks that bundle from BalanceInfo's bundle list. updateCredit resets
	 * it to 0 after showing the balance itself.
	 */
	private int mCurrencyAnimationCount = -1;
	
	private ProfileItemAdapter mAdapter;

	private BadgeView mSmsBadgeView;
	private BadgeView mRecentCallBadgeView;
	private BadgeView mChatBadgeView;
	private BadgeView mSettingBadgeView;
	
	private TextView mChatNameTv;
	
	private TextView mSettingNameTv;
	
	private ZalteriaTextView mDashBoardProfileName;
	
	private ZalteriaTextView mDashBoardProfileNumber;
	
	private LinearLayout mRecycleViewLayouts;
	
	private ZalteriaButton mCreditAddBtn;

	private ZalteriaButton btnRenew;	

	private RelativeLayout mCreditView;
	
	private RelativeLayout mCreditBannerView;

	private ZalteriaTextView expirtyTv;

	/**
	 * Created anew on each onResume and unregistered and nulled in onPause, so at most one
	 * chat-list callback is registered at a time.
	 */
	private OnChatListChangeListener mOnChatListChangeListener;
	
	private LinearLayout mInviteBanner;
	
	private LayoutInflater mInflater;
	
	/**
	 * True between onResume and onPause. The credit fade's end callback checks it, so the rotation
	 * stops rescheduling itself once the fragment is paused.
	 */
	private boolean mIsVisible = false;
	
	private ProfileImageCacher mImageCache;
	
	private int mScreenWidth;

	private ProfileAttachmentListener mListener;
	
	private ProfileUpdateListener mProfileUpdateListener;
	
	private ZKProfile mCurrentProfile;
	
	private SIMNumberUpdateListener simNumberUpdateListener;
	
	/**
	 * mSetting and mVoiceMail are the sixth and fourth ring items. updateProfileList reassigns
	 * their icon, label and click target for each profile type, which is why they are kept as
	 * fields and the other four items are not.
	 */
	private View mSetting;
	private View mVoiceMail;

	private static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();

	/**
	 * Looked up only in updateCredit, and only when the balance is low and the low-credit flag is
	 * on, so it can stay null. CreditRunnable null-checks it before showing or hiding it.
	 */
	private ZalteriaTextView mCreditMessage;
	
	private TypingProgressBar mAvailableAmtProgress;
	
	/**
	 * Posted by updateProfileList 300 ms after each refresh and removed in onPause.
	 */
	private final Runnable UpdateBadgeRunnable = new Runnable(){
		@Override
		public void run() {
			updateBadge();
		}
	};
	
	/**
	 * One step of the credit banner rotation. With two bundles the passes run -1 (balance), 0, 1,
	 * then back to -1. The runnable never reposts itself: the next pass is scheduled by
	 * showAmountWithAnimation's end callback, so a pass that shows nothing ends the rotation until
	 * updateCredit runs again.
	 */
	private final Runnable CreditRunnable = new Runnable(){
		@Override
		public void run() {
			final BalanceInfo balanceInfo = Session.getInstance().balanceInfo;
			
			// The bundle list is null-checked only in the bundle branch below; the balance branch
			// does not read it before the index update.
			final ArrayList<CreditBundle> bundles = balanceInfo.getBundleList();
			
			if(mCurrencyAnimationCount == -1) {
				if(null != mCreditMessage) {
					mCreditMessage.setVisibility(View.VISIBLE);
				}
				// Passing -1 means showAmountWithAnimation writes the balance text only when
				// HOME_SCEEN_show_main_balance is set. Otherwise the previous text stays and only
				// the fade and the flag reset happen.
				showAmountWithAnimation(0, balanceInfo.getFormattedBalance(),mCurrencyAnimationCount);
			} else {
				if((null != bundles) && (bundles.size() > 0)) {
					if(null != mCreditMessage) {
						mCreditMessage.setVisibility(View.GONE);
					}
					// mCurrencyAnimationCount is used directly as the bundle index; the wrap step
					// below keeps it within the list while the list size does not change between
					// passes.
					CreditBundle creditBundle = bundles.get(mCurrencyAnimationCount);
					if(null != creditBundle) {
						ArrayList<String> areaList = creditBundle.getAreas();
						// Falls back to the unknown flag when the bundle has no areas. Only the
						// first area, lowercased, picks the flag.
						int flag = R.drawable.unknown;
						if(null != areaList && areaList.size() != 0) {
							flag = Utility.getFlagResource(areaList.get(0).toLowerCase());
						}
						
						// The first non-empty figure wins: minutes, then SMS, then data. A bundle
						// with none of them shows nothing, which also stops the rotation because
						// no fade runs to repost it.
						if(creditBundle.getMinutes() > 0) {
							String minutesStr = getString(R.string.COMMON_Minutes_remaining, creditBundle.getMinutes() + "");
							showAmountWithAnimation(flag, " "  + minutesStr, mCurrencyAnimationCount);
						} else if(creditBundle.getSms() > 0) {
							String smsStr = getString(R.string.COMMON_SMS_remaining, creditBundle.getSms() + "");
							showAmountWithAnimation(flag, " " + smsStr, mCurrencyAnimationCount);
						}else if(!TextUtils.isEmpty(creditBundle.getData())) {
							showAmountWithAnimation(flag, " " + creditBundle.getData(), mCurrencyAnimationCount);
						}
					}
				}
			}
			
			// Wraps to the balance after the last bundle, otherwise steps on. With an empty list,
			// size - 1 is -1, so a count of -1 stays -1 and only the balance is cycled.
			if(mCurrencyAnimationCount == bundles.size() - 1) {
				mCurrencyAnimationCount = -1;
				
			} else {
				mCurrencyAnimationCount++;
			}
		}
		
	};
	
	/**
	 * Registered in onResume for three actions. Only "com.belbelio.update_credit_info" leads to
	 * updateCredit; the other two are received but ignored.
	 */
	private final BroadcastReceiver mZalteriaCreditBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//Don't want to update credit each time we get the
			//pending rewards or campaign event
			if(!intent.getAction().equals("com.belbelio.invite.pending_rewards")
					&& !intent.getAction().equals("com.belbelio.campaign.update")) {
				updateCredit();
			}
		}
	};

	/**
	 * Turns the drawing cache on only long enough to copy its bitmap. The copy is made before the
	 * cache is turned off again, because the cached bitmap is tied to that cache.
	 */
	public static Bitmap getBitmapFromView(View v) {
		v.setDrawingCacheEnabled(true);
		Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);
		return b;
	}
	
	/**
	 * Uses the inflater captured in onAttach and inflates with no parent.
	 */
	private View getCircleHomeItem() {
		return mInflater.inflate(R.layout.fragment_home_screen, null); 
	}
	
	/**
	 * Opens the profile purchase screen; does nothing once the fragment is detached.
	 */
	private void gotoPurchaseProfile() {
	    final Intent intent = new Intent(getActivity(), PurchaseProfileActivity.class);
	    if(getActivity() == null) {return;}
		getActivity().startActivity(intent);
	}

	/**
	 * Sizes the credit banner from the screen width, which onCreateView must set first. At 1080 px
	 * the credit row is 108 px high and the add button (int)75.6 = 75 px.
	 */
	private void initLayout(View v) {
		mCreditBannerView = (RelativeLayout) v.findViewById(R.id.creditBannerView);
		mCreditBannerView.setVisibility(View.VISIBLE);
		
		mRecycleViewLayouts = (LinearLayout)v.findViewById(R.id.recycler_view_layout);
		
		mAvailableAmtProgress = (TypingProgressBar) v.findViewById(R.id.avialable_amount_progress);
		mAvailableAmtProgress.setVisibility(View.VISIBLE);
		
		mCreditView = (RelativeLayout) v.findViewById(R.id.home_credit_view);
		int amountViewHeight = (int) (mScreenWidth * .10);
		RelativeLayout.LayoutParams amountViewLayoutParams = (RelativeLayout.LayoutParams)mCreditView.getLayoutParams();
		amountViewLayoutParams.height = amountViewHeight;
		mCreditView.setLayoutParams(amountViewLayoutParams);
		// mCreditView is hidden and then shown again a few lines below; it stays visible when this
		// method returns.
		mCreditView.setVisibility(View.GONE);
		
		mCreditAddBtn = (ZalteriaButton) v.findViewById(R.id.btnAdd);
		RelativeLayout.LayoutParams addBtnLayoutParams = (RelativeLayout.LayoutParams) mCreditAddBtn.getLayoutParams();
		addBtnLayoutParams.height = (int) (mScreenWidth * .07);
		mCreditAddBtn.setLayoutParams(addBtnLayoutParams);
		mCreditAddBtn.setOnClickListener(new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_NEW_CREDITS, R.string.CREDIT_Title));
		mCreditView.setVisibility(View.VISIBLE);
		// The amount text view is searched inside the banner rather than the whole root view.
		mCreditAmountTv = (ZalteriaTextView) mCreditBannerView.findViewById(R.id.tvAvailableAmount);
		
		mInviteBanner = (LinearLayout) v.findViewById(R.id.home_invite_banner);
		// Hidden here; updateBanner in onResume decides whether it is shown.
		mInviteBanner.setVisibility(View.GONE);
	}

	/**
	 * Chosen by the MODIFY_ADD_PROFILE_BUTTON_AS_BUY flag: either the credits screen with the
	 * credit title, or the profile purchase screen.
	 */
	@Override
	public void addProfile() {
		if(Utility.getResource().getBoolean(R.bool.MODIFY_ADD_PROFILE_BUTTON_AS_BUY)) {
			final Intent intent = MainMenuItemsActivity.getMainMenuItemIntent(this.getActivity(),
                    DefaultScreenResolver.ID_NEW_CREDITS, Utility.getStringResource(R.string.CREDIT_Title));
			if(getActivity() == null) {return;}
            getActivity().startActivity(intent);
		} else {
			gotoPurchaseProfile();
		}
	}

	/**
	 * The inflater taken here builds the root layout in getCircleHomeItem, while onCreateView's
	 * own inflater builds the ring items.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mInflater = LayoutInflater.from(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so onCreate is not called again on
		// rotation, but onCreateView is, and it rebuilds all views and the ring.
		setRetainInstance(true);
	}

	/**
	 * Derives every size from the screen width, builds the six ring items and the profile strip,
	 * and binds the dashboard. On tablets several sizes are derived a second time from the shorter
	 * screen side and replace the phone values before they are applied.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView =  getCircleHomeItem();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// mScreenWidth must be set before initLayout, which reads it, and it is replaced below on
		// tablets with the shorter side.
		mScreenWidth = displayMetrics.widthPixels;

		initLayout(rootView);
		
		mCenterItems = (RelativeLayout) rootView.findViewById(R.id.center_item);
		
		mNetWorkLinerLayout = (LinearLayout)rootView.findViewById(R.id.alternate_view_group);
		
		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		
		availabilityStatusImg = (ImageView) rootView.findViewById(R.id.status_action_image);
		
		ImageView bottomImageView = (ImageView) rootView.findViewById(R.id.profile_bottom_triangle);
		Triangle triangle = new Triangle();
		bottomImageView.setImageDrawable(triangle);
		// The color is set on the Triangle drawable after it is attached to the view.
		triangle.setColor(getActivity().getResources().getColor(R.color.home_screen_profile_border_color));
		
		mDashBoardProfileName = (ZalteriaTextView) rootView.findViewById(R.id.profile_name);
		
		mDashBoardProfileNumber = (ZalteriaTextView) rootView.findViewById(R.id.profile_number);
		expirtyTv = (ZalteriaTextView) rootView.findViewById(R.id.expiry_number);
		btnRenew = (ZalteriaButton) rootView.findViewById(R.id.btnRenew);
		
		// Read here so updateDashBoardProfile below has a profile; onResume reads it again.
		mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();

		recyclerView.setHasFixedSize(true);
		ImageView extraIcon = (ImageView) rootView.findViewById(R.id.extra_icon);
		// An empty HOME_EXTRA_ICON_WEB string hides the icon. Otherwise a tap opens that URL in
		// the web view screen titled with the app name.
		final String urlString = Utility.getStringResource(R.string.HOME_EXTRA_ICON_WEB);
		if(null != extraIcon) {
			if(TextUtils.isEmpty(urlString)) {
				extraIcon.setVisibility(View.GONE);
			} else {
				extraIcon.setVisibility(View.VISIBLE);
				extraIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(GeneralVideoWebViewActivity.getIntent(urlString,  Utility.getStringResource(R.string.APP_name), true, getActivity()));
					}
				});
			}
		}
		
		mCircleLayoutParent = (LinearLayout)rootView.findViewById(R.id.circle_layout_parent);

		mTopTextView = (ZalteriaTextView) rootView.findViewById(R.id.top_text_view);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(mLayoutManager);

		ZalteriaDashboardProfileShadow shadowView = (ZalteriaDashboardProfileShadow) rootView.findViewById(R.id.centerShadow);

		mCenterActionButton = (ZalteriaRoundImageView) rootView.findViewById(R.id.centerActionButton);
		mCenterActionButton.setIsProfile(true);
		mCenterActionButton.setBorderColor(getActivity().getResources().getColor(R.color.home_screen_profile_border_color));
		mCenterActionButton.setTextSize( (int) Utility.convertSpToPixel(24), false);
		mCenterActionButton.setBorderWidth(Utility.convertDpToPixel(getResources().getDimension(R.dimen.home_screen_profile_border_width)));
		TypedValue typedValue = new TypedValue();
		getResources().getValue(R.dimen.HOME_SCREEN_center_layout_radius, typedValue, true);
		// The radius comes from a plain float resource, read raw through TypedValue, as a fraction
		// of the screen width. For example 1080 px with 0.3 gives a 324 px radius.
		float homeScreenCenterLayoutRadius = typedValue.getFloat();
		
		int centerButtonWidthHeight = (int) (mScreenWidth * .25);
		int centerRadius = (int) (mScreenWidth * homeScreenCenterLayoutRadius);

	    ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "vyke");
		// Lets the memory cache use 60% of the share that ImageCache.ImageCacheParams computes
		// from.
		cacheParams.setMemCacheSizePercent(0.6f);

		// The cacher is sized to the center button, e.g. 270 px on a 1080 px screen.
		mImageCache = new ProfileImageCacher(getActivity(), centerButtonWidthHeight);
		mImageCache.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

		//calculation code for Sub menu items in the circle
		float mPieForceCloseOnTouchDensityScale = Utility.convertDpToPixel(1);
		//Min width of touch 10dp
		int mPieForceCloseWidth = (int) (10.0f * mPieForceCloseOnTouchDensityScale);

		// Worked numbers for a 1080 px phone where convertDpToPixel(1) returned 3.0: the touch
		// margin is 30, so the item is (int)256.5 + 30 + 10 = 296 px, the image 216 - 10 = 206 px,
		// and the badge 2 * (int)44.4 = 88 px.
		int itemButtonWidthHeight = (int)(centerButtonWidthHeight * 0.95d) + mPieForceCloseWidth + 10;
		
		int imageWidthHeight = (int)(centerButtonWidthHeight * 0.80d) - 10;

	    int badgeSize = 2 * (int) (itemButtonWidthHeight * 0.15);

		TypedValue typedValue2 = new TypedValue();
		getResources().getValue(R.dimen.HOME_SCREEN_bottom_bar_circle_height, typedValue2, true);
		float bottomBarCircleHeight = typedValue2.getFloat();
		
		int menuItemWidthHeight;
		
		//calculation for center profile image and its shadow 
	    if((mActivity instanceof MainActivityVyke) && ((MainActivityVyke)mActivity).isTablet()) {
	    	mScreenWidth = Math.min(displayMetrics.widthPixels,displayMetrics.heightPixels);
	    	menuItemWidthHeight = (int) (mScreenWidth * .12);
	    
		    int screenSize = ZalteriaUIUtil.smallerScreenWidthDp(getActivity());
		    if (screenSize >= 720){
		    	menuItemWidthHeight = (int) (mScreenWidth * .12);
		    }else if (screenSize >= 600){
		    	menuItemWidthHeight = (int) (mScreenWidth * .11);
		    }
			// The last argument is a quarter of the raw width on tablets but a quarter of
			// mScreenWidth on phones, where the two are equal.
			mAdapter = new ProfileItemAdapter(this,menuItemWidthHeight, getActivity(), mImageCache, displayMetrics.widthPixels / 4);
	    } else {
			menuItemWidthHeight = (int) (mScreenWidth * bottomBarCircleHeight);
			mAdapter = new ProfileItemAdapter(this, menuItemWidthHeight, getActivity(), mImageCache, mScreenWidth / 4);
		}
	    
		recyclerView.setAdapter(mAdapter);
		recyclerView.setVisibility(View.VISIBLE);

	    RelativeLayout.LayoutParams bottomBarLayoutParams = (RelativeLayout.LayoutParams) mRecycleViewLayouts.getLayoutParams();
		TypedValue typedValue1 = new TypedValue();
		getResources().getValue(R.dimen.HOME_SCREEN_BOTTOM_BAR_HEIGHT, typedValue1, true);
		float bottomBarHeight = typedValue1.getFloat();
	    // The bottom bar height is a float fraction of mScreenWidth, which on tablets is already
	    // the shorter side.
	    int menuItemHeight = (int) (mScreenWidth * bottomBarHeight);

		// Tablets replace the phone sizes with values based on 20% of the shorter side. With sw
		// 720 dp and a 1600 px side: bar 320, image 256 - 10 = 246, center button 256, radius 400.
		// The item and badge sizes follow the same formulas from 256.
		if((mActivity instanceof MainActivityVyke) && ((MainActivityVyke) mActivity).isTablet()){
			int screenSize = ZalteriaUIUtil.smallerScreenWidthDp(getActivity());
			if (screenSize >= 720) {
				mScreenWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
				menuItemHeight = (int) (mScreenWidth * .2);
				imageWidthHeight = (int) (menuItemHeight * .8) - 10;
				itemButtonWidthHeight = (int) (menuItemHeight * .8) + mPieForceCloseWidth + 10;
				badgeSize = 2 * (int) (itemButtonWidthHeight * 0.15);
				//to make center image bigger
				centerRadius = (int) (mScreenWidth * .25);
				centerButtonWidthHeight= (int) (mScreenWidth * .16);
			}else if (screenSize >= 600){
				mScreenWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
				menuItemHeight = (int) (mScreenWidth * .2);
				imageWidthHeight = (int) (menuItemHeight * .8) - 10;
				itemButtonWidthHeight = (int) (menuItemHeight * .8) + mPieForceCloseWidth + 10;
				badgeSize = 2 * (int) (itemButtonWidthHeight * 0.15);
				//to make center image bigger
				centerRadius = (int) (mScreenWidth * .215);
				centerButtonWidthHeight= (int) (mScreenWidth * .14);
			}
		}
	    // Only here are the computed sizes applied, so the tablet values above override the phone
	    // ones.
	    bottomBarLayoutParams.height = menuItemHeight;
	    mRecycleViewLayouts.setLayoutParams(bottomBarLayoutParams);

	    RelativeLayout.LayoutParams centerProfileImageItem = (RelativeLayout.LayoutParams) mCenterActionButton.getLayoutParams();
	    centerProfileImageItem.height = centerButtonWidthHeight;
	    centerProfileImageItem.width = centerButtonWidthHeight;
	    // The rule's second argument is passed as the anchor value of CENTER_VERTICAL.
	    centerProfileImageItem.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.CENTER_IN_PARENT);
	    mCenterActionButton.setLayoutParams(centerProfileImageItem);

	    RelativeLayout.LayoutParams centerShadowProfileImageItem = (RelativeLayout.LayoutParams) shadowView.getLayoutParams();
	    // The shadow is sized 30 px larger than the button and then hidden, so it takes no space.
	    centerShadowProfileImageItem.height = centerButtonWidthHeight + 30;
	    centerShadowProfileImageItem.width = centerButtonWidthHeight + 30;
	    centerShadowProfileImageItem.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.CENTER_IN_PARENT);
	    shadowView.setLayoutParams(centerShadowProfileImageItem);
	    shadowView.setVisibility(View.GONE);
	    
	    RelativeLayout.LayoutParams triangleLayoutParams = (RelativeLayout.LayoutParams)bottomImageView.getLayoutParams();
	    // Anchors the triangle under the center picture.
	    triangleLayoutParams.addRule(RelativeLayout.BELOW, R.id.centerActionButton);
	    bottomImageView.setLayoutParams(triangleLayoutParams);
	    

		// Tapping the center picture opens profile settings, the same target as the settings ring
		// item.
		mCenterActionButton.setOnClickListener(new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_PROFILE_SETTINGS, R.string.MENU_Settings_text));
		
		mHiddenView = (ImageView)rootView.findViewById(R.id.hidden_item);
		
		LinearLayout centerDetailLayout = (LinearLayout)rootView.findViewById(R.id.center_profile_detail_layout);
		RelativeLayout.LayoutParams centerDetailLayoutParams = (RelativeLayout.LayoutParams) centerDetailLayout.getLayoutParams();
		// Integer division truncates before scaling: 1080 / 100 = 10, times 44 gives 440 px rather
		// than 475. mScreenWidth may already be the tablet's shorter side here.
		centerDetailLayoutParams.width = (mScreenWidth / 100) * 44;
		centerDetailLayout.setLayoutParams(centerDetailLayoutParams);
		
		// Binds name, number, picture and availability before the ring is built; onResume
		// refreshes them again.
		updateDashBoardProfile();
		
		// Each ring item inflates the same layout and then gets its tap area size, tinted icon,
		// title and a click listener that opens a menu screen by id.
		View keypadItem = inflater.inflate(R.layout.home_circle_item, null);
		updateClickBg(keypadItem, imageWidthHeight);
		updateImageIcon(keypadItem, R.drawable.ic_home_keypad);
		updateMenuTitle(keypadItem, R.string.MENU_Keypad_text);
		keypadItem.findViewById(R.id.click_bg).setOnClickListener(
				new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_DIALPAD_FRAGMENT, R.string.MENU_Keypad_text));

		View contactItem = inflater.inflate(R.layout.home_circle_item, null);
		updateClickBg(contactItem, imageWidthHeight);
		updateImageIcon(contactItem, R.drawable.ic_home_contact);
		updateMenuTitle(contactItem, R.string.MENU_contacts);
		contactItem.findViewById(R.id.click_bg).setOnClickListener(
				new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_CONTACTS_FRAGMENT, R.string.MENU_contacts));

		View textItem = inflater.inflate(R.layout.home_circle_item, null);
		updateClickBg(textItem, imageWidthHeight);

		// Badges attach to their ring item. Their margin is 18 dp in pixels plus a quarter of the
		// badge, e.g. 88 / 4 = 22 px more. Only the SMS and recents badges are centered.
		mSmsBadgeView = new BadgeView(getActivity(), textItem, badgeSize);
		mSmsBadgeView.setBadgeMargin((int) Utility.convertDpToPixel(18) + badgeSize / 4);
		mSmsBadgeView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		updateImageIcon(textItem, R.drawable.ic_home_sms);
		updateMenuTitle(textItem, R.string.COMMON_Sms);
		textItem.findViewById(R.id.click_bg).setOnClickListener(
				new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_PROFILE_SMS, R.string.COMMON_Sms));

		// Slot four starts as chat, but updateProfileList rebinds it to voicemail or chat whenever
		// the profile list refreshes.
		mVoiceMail = inflater.inflate(R.layout.home_circle_item, null);
		updateClickBg(mVoiceMail, imageWidthHeight);
		updateImageIcon(mVoiceMail, R.drawable.ic_home_chat);
		updateMenuTitle(mVoiceMail, R.string.MENU_Chat_text);
		mChatNameTv = (TextView) mVoiceMail.findViewById(R.id.home_menu_text);
		mVoiceMail.findViewById(R.id.click_bg).setOnClickListener(
				new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_MESSAGE_FRAGMENT, R.string.MENU_Chat_text));

		// This badge belongs to slot four, so updateBadge puts the voicemail or the chat count on
		// it to match whatever the slot currently shows.
		mChatBadgeView = new BadgeView(getActivity(), mVoiceMail, badgeSize);
		mChatBadgeView.setBadgeMargin((int) Utility.convertDpToPixel(18) + badgeSize / 4);
		
		View recentCallItem = inflater.inflate(R.layout.home_circle_item, null);
		updateClickBg(recentCallItem, imageWidthHeight);
		updateImageIcon(recentCallItem, R.drawable.ic_home_recent);
		updateMenuTitle(recentCallItem, R.string.MENU_recents);
		recentCallItem.findViewById(R.id.click_bg).setOnClickListener(
				new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_RECENT_FRAGMENT, R.string.MENU_recents));

		mRecentCallBadgeView = new BadgeView(getActivity(), recentCallItem, badgeSize);
		mRecentCallBadgeView.setBadgeMargin((int) Utility.convertDpToPixel(18) + badgeSize / 4);
		mRecentCallBadgeView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		// Slot six starts as settings; with HOME_SCREEN_support_voice_mail_in_sim_profile on and a
		// SIM profile it becomes chat.
		mSetting = inflater.inflate(R.layout.home_circle_item, null);
		updateClickBg(mSetting, imageWidthHeight);
		updateImageIcon(mSetting, R.drawable.ic_home_settings);
		updateMenuTitle(mSetting, R.string.MENU_Settings_text);
		mSetting.findViewById(R.id.click_bg).setOnClickListener(
				new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_PROFILE_SETTINGS, R.string.MENU_Settings_text));

		mSettingNameTv = (TextView) mSetting.findViewById(R.id.home_menu_text);

		mSettingBadgeView = new BadgeView(getActivity(), mSetting, badgeSize);
		mSettingBadgeView.setBadgeMargin((int) Utility.convertDpToPixel(18) + badgeSize / 4);
		
		CircleLayout circleLayout = new CircleLayout(this.mActivity);
		// The child size equals the radius value computed above.
		circleLayout.setRadiusOfCircle(centerRadius);
		circleLayout.setChildSize(centerRadius);
		mCircleLayoutParent.addView(circleLayout);
		
		// The ring order is the order of these calls: keypad, contacts, SMS, slot four, recents,
		// slot six.
		updateSizeAndAddInCircle(circleLayout, keypadItem, itemButtonWidthHeight);
		updateSizeAndAddInCircle(circleLayout, contactItem, itemButtonWidthHeight);
		updateSizeAndAddInCircle(circleLayout, textItem, itemButtonWidthHeight);
		updateSizeAndAddInCircle(circleLayout, mVoiceMail, itemButtonWidthHeight);
		updateSizeAndAddInCircle(circleLayout, recentCallItem, itemButtonWidthHeight);
		updateSizeAndAddInCircle(circleLayout, mSetting, itemButtonWidthHeight);
		
		return rootView;
	}

	/**
	 * Changes the inner view's params object in place without calling setLayoutParams; the new
	 * size takes effect when addView lays the item out.
	 */
	private void updateSizeAndAddInCircle(CircleLayout circleLayout, View item, int itemButtonWidthHeight) {
		View innerView = item.findViewById(R.id.inner_view);
		RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) innerView.getLayoutParams();
		imageLayoutParams.height = itemButtonWidthHeight;
		imageLayoutParams.width = itemButtonWidthHeight;
		circleLayout.addView(item);
	}

	/**
	 * Sets the square tap area for a ring item, e.g. 206 px on a 1080 px phone.
	 */
	private void updateClickBg(View item, int imageWidthHeight) {
		View clickBgView = item.findViewById(R.id.click_bg);
		RelativeLayout.LayoutParams clickLayoutParams = (RelativeLayout.LayoutParams)clickBgView.getLayoutParams();
		clickLayoutParams.height = imageWidthHeight;
		clickLayoutParams.width = imageWidthHeight;
		clickBgView.setLayoutParams(clickLayoutParams);
	}


	private void updateMenuTitle(View item, int menuTitle) {
		ZalteriaTextView zalteriaTextView = (ZalteriaTextView) item.findViewById(R.id.home_menu_text);
		zalteriaTextView.setText(menuTitle);
	}


	/**
	 * Tints the icon with home_profile_item_icon_color through ThemeUtil before it is set.
	 */
	private void updateImageIcon(View item, int icon) {
		Drawable drawable = ThemeUtil.convertThemeDrawable(icon, Utility.getColorResource(R.color.home_profile_item_icon_color));
		ImageView imageView = (ImageView) item.findViewById(R.id.home_menu_icon);
		imageView.setImageDrawable(drawable);
	}


	/**
	 * Undoes what onResume set up: it clears mIsVisible first so a running fade stops
	 * rescheduling, then drops the receiver, the pending credit and badge runnables, and the chat
	 * listener. It does nothing beyond clearing the flag once the activity is gone.
	 */
	@Override
	public void onPause() {
		super.onPause();
				
		mIsVisible = false;
		if(getActivity() == null) { return; }
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mZalteriaCreditBroadCastReceiver);
		
		mCreditHandler.removeCallbacks(CreditRunnable);
		updateBadgeHandler.removeCallbacks(UpdateBadgeRunnable);
		if(mOnChatListChangeListener != null) {
			ZalteriaSDK.getIMManager().unregisterChatsListChangedCallback(mOnChatListChangeListener);
			mOnChatListChangeListener = null;
		}
	}


	/**
	 * The new profile is only stored here. It becomes the SDK's current profile when the move
	 * animation ends.
	 */
	@Override
	public void onProfileItemSelected(View itemView, View profileView, ZKProfile currentProfile) {
		mHiddenView.setVisibility(View.VISIBLE);
		mCurrentProfile = currentProfile;
		moveViewToScreenCenter(itemView, profileView);
	}


	/**
	 * Animates a bitmap snapshot of the tapped strip item from its place into the center picture
	 * on the overlay view. The real profile switch happens when the animation ends.
	 */
	private void moveViewToScreenCenter(View itemView, View profileView) {
		final Bitmap profileBitmapImage = getBitmapFromView(profileView);
		mHiddenView.setImageBitmap(profileBitmapImage);

		final DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		int centerHeight = displaymetrics.heightPixels;
		final int[] viewCoordinates = new int[2];
		mCenterActionButton.getLocationOnScreen(viewCoordinates);

		final int[] hiddenCoordinates = new int[2];
		itemView.getLocationOnScreen(hiddenCoordinates);

		// The scale is uniform and taken from the widths, e.g. a 150 px item moving onto a 270 px
		// button grows 1.8 times about its own center.
		float scaleHorizontal = (float)mCenterActionButton.getWidth() / (float)itemView.getWidth();
		float scaleVertical = scaleHorizontal;
		
		ScaleAnimation scaleAnimation = new ScaleAnimation(1,scaleHorizontal,1,scaleVertical, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		// X offsets are the screen positions themselves, and Y offsets are negative distances up
		// from the display's bottom edge. With a 1920 px display, an item 150 px tall at y 1700
		// and a 270 px button at y 600, Y goes from -70 to -(1920 - 600 - 135 - 75) = -1110.
		TranslateAnimation translateAnimation = new TranslateAnimation(hiddenCoordinates[0], viewCoordinates[0]+mCenterActionButton.getWidth()/2 - itemView.getWidth()/2, -(centerHeight - hiddenCoordinates[1] - itemView.getHeight()), -(centerHeight - viewCoordinates[1]-mCenterActionButton.getHeight()/2 - itemView.getHeight()/2));

		translateAnimation.setDuration(250);
		scaleAnimation.setDuration(250);
		// Keeps the snapshot at its end position until onAnimationEnd hides it, so it does not
		// jump back first.
		translateAnimation.setFillAfter(true);
		scaleAnimation.setFillAfter(true);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new LinearInterpolator());
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);
		
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the overlay and drops its bitmap, then makes the chosen profile current
				// and refreshes the strip, ring bindings and dashboard.
				mHiddenView.setVisibility(View.GONE);
				mHiddenView.setImageBitmap(null);
				ZalteriaSDK.getProfileManager().setCurrentProfile(mCurrentProfile);
		    	updateProfileList();
			}
		});


		mHiddenView.startAnimation(animationSet);
	}


	/**
	 * Marks the fragment visible, shows or hides the invite banner, and listens for credit and
	 * chat-list changes. It then refreshes the credit and the profile list; onPause reverses these
	 * steps.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mIsVisible = true;
		
		updateBanner();
		
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.belbelio.update_credit_info");
        filter.addAction("com.belbelio.invite.pending_rewards");
        filter.addAction("com.belbelio.campaign.update");
        if(getActivity() == null) { return; }
        // The receiver is registered before the credit check below, so an update broadcast sent
        // after this point is handled.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mZalteriaCreditBroadCastReceiver, filter);
        
        
        // When Session marks the credit as changed, Utility.getUserCreditInfo is called instead of
        // drawing the current BalanceInfo at once.
        if(Session.getInstance().isUserCreditChanged()) {
			Utility.getUserCreditInfo();
		} else {
			updateCredit();
		}
        
        // Reset to the SDK's active profile, which replaces any choice made in the strip.
        mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        
        updateProfileList();

		mOnChatListChangeListener = new OnChatListChangeListener();
		ZalteriaSDK.getIMManager().registerChatsListChangedCallback(mOnChatListChangeListener);

	}


	private void updateBanner() {
		ZalteriaUIUtil.updateInviteBanner(mInviteBanner, this);
	}

	/**
	 * Refreshes everything that depends on the profile list and the current profile: the buy
	 * button label, the deduped strip with the SIM profile first, the expiry and renew controls,
	 * the bindings of slots four and six, the dashboard, and a badge update 300 ms later.
	 */
	private void updateProfileList() {
		if(mActivity==null) return;

		ZKProfile simProfile = null;
		
		ArrayList<ZKProfile> profiles = ZalteriaSDK.getProfileManager().getAllInActiveProfile();
		if (profiles != null) {
			HashMap<String, ZKProfile> profilesById = new HashMap<String, ZKProfile>();
			// More than one other profile uses the HOME_SCREEN_buy_btn_for_one_or_more_vn label
			// when it is not empty; otherwise the button says Buy.
			if (profiles.size() > 1){
				String buyBtnText = Utility.getStringResource(R.string.HOME_SCREEN_buy_btn_for_one_or_more_vn);
				if ( !TextUtils.isEmpty(buyBtnText)) {
					mCreditAddBtn.setText(buyBtnText);
				} else {
					mCreditAddBtn.setText(Utility.getStringResource(R.string.COMMON_Buy));
				}
			}else {
				mCreditAddBtn.setText(Utility.getStringResource(R.string.COMMON_Buy));
			}
			// Remove duplicate or wrong profiles
			for (int i = 0; i < profiles.size(); i++) {
				ZKProfile profile = profiles.get(i);
				
				if (null == profile) {
					continue;
				}
				String profileId = profile.getProfileId();

				if (TextUtils.isEmpty(profileId)) {
					profiles.remove(i--);
				} else {
					// Remembers the last SIM profile seen so it can be moved to the front of the
					// strip afterwards.
					if(profile.isSimProfile()) {
						simProfile = profile;
					}
					if (profilesById.containsKey(profileId)) {
						profiles.remove(i--);
					} else {
						profilesById.put(profileId, profile);
					}
				}
			}
		}

		if (mCurrentProfile == null) {
			mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
		}

		// Without any profile the ring, expiry and strip are left as they were, and no badge
		// update is scheduled.
		if (mCurrentProfile == null){
			return;
		}

		// For a SIM profile this flag puts voicemail in slot four and moves chat to slot six;
		// without it, slot four is chat and slot six settings. SIM profiles never show expiry or
		// renew.
		boolean vm = getResources().getBoolean(R.bool.HOME_SCREEN_support_voice_mail_in_sim_profile);
		if (mCurrentProfile != null && mCurrentProfile.isSimProfile()) {
			expirtyTv.setVisibility(View.GONE);
			btnRenew.setVisibility(View.GONE);
			if(vm) {
				updateImageIcon(mVoiceMail, R.drawable.icons_standard_voicemail);
				mChatNameTv.setText(R.string.Home_MENU_VoiceMail_text);
				mVoiceMail.findViewById(R.id.click_bg).setOnClickListener(
						new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_PROFILE_VOICE_MAIL, R.string.MENU_VoiceMail_text));
				
				updateImageIcon(mSetting, R.drawable.ic_home_chat);
				mSettingNameTv.setText(R.string.MENU_Chat_text);
				mSetting.findViewById(R.id.click_bg).setOnClickListener(
						new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_MESSAGE_FRAGMENT, R.string.MENU_Chat_text));
			} else {
				updateImageIcon(mVoiceMail,R.drawable.ic_home_chat);
				mChatNameTv.setText(R.string.MENU_Chat_text);
				mVoiceMail.findViewById(R.id.click_bg).setOnClickListener(
						new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_MESSAGE_FRAGMENT, R.string.MENU_Chat_text));
				
				updateImageIcon(mSetting, R.drawable.ic_home_settings);
				mSettingNameTv.setText(R.string.MENU_Settings_text);
				mSetting.findViewById(R.id.click_bg).setOnClickListener(
						new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_PROFILE_SETTINGS, R.string.MENU_Settings_text));
			}
		} else {
			// The expiry comes from the profile. When PROFILE_SETTING_show_bundle_expire_time and
			// SUPPORT_LIMITED_UNLIMITED_PURCHASE are both on and bundles exist, the first bundle's
			// expiry is used instead.
			String ds = mCurrentProfile.getExpire();
			if(getActivity() == null){return;}
			
			if(getActivity().getResources().getBoolean(R.bool.PROFILE_SETTING_show_bundle_expire_time)) {
				final BalanceInfo info = Session.getInstance().balanceInfo;
				if((null != info) && mActivity.getResources().getBoolean(R.bool.SUPPORT_LIMITED_UNLIMITED_PURCHASE)) {
					if(info.getBundleList().size() > 0) {
						ds = info.getBundleList().get(0).getExpiry();
					}
				}
			}
			// Parses the timestamp in the device's default time zone. A failed parse leaves
			// expireDate null, and the branch below then hides expiry and renew.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date expireDate = null;
			try {
				expireDate = sdf.parse(ds);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if(expireDate != null) {
				expirtyTv.setVisibility(View.VISIBLE);
				btnRenew.setVisibility(View.VISIBLE);
				// A future date shows as e.g. "05 Mar 2030" inside the HOME_Expiry text; any past
				// date shows the expired text.
				if(System.currentTimeMillis() < expireDate.getTime()) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
					String in = dateFormat.format(expireDate);
					expirtyTv.setText(String.format(Utility.getStringResource(R.string.HOME_Expiry), in));
				} else {
					expirtyTv.setText(Utility.getStringResource(R.string.COMMON_Expired));
				}
				
				// Renew goes to the credits screen in limited/unlimited mode. In a dual-pane
				// MainMenuItemsActivity it opens the Renew settings item; otherwise it opens the
				// renew screen with the profile's country in the "Country" extra.
				btnRenew.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mActivity.getResources().getBoolean(R.bool.SUPPORT_LIMITED_UNLIMITED_PURCHASE)) {
							final Intent buyIntent = SimpleDefaultActivity.getIntent(mActivity, DefaultScreenResolver.ID_NEW_CREDITS);
							if(getActivity() == null){return;}
							getActivity().startActivity(buyIntent);
						} else if((mActivity instanceof MainMenuItemsActivity) && ((MainMenuItemsActivity) mActivity).isDualPane()) {
							((MainMenuItemsActivity) mActivity).showSettingMenuItemsInDualPane(ProfileSettingsFragment.ITEM.Renew);
						} else {
							Intent intent = SimpleDefaultActivity.getIntent(getActivity(),DefaultScreenResolver.ID_PROFILE_RENEW);
							Bundle bundle = new Bundle();
							bundle.putString("Country", mCurrentProfile.getCountry());
							intent.putExtras(bundle);
							if(getActivity() == null){return;}
							getActivity().startActivity(intent);
						}
					

					}
				});
			}else {
				expirtyTv.setVisibility(View.GONE);
				btnRenew.setVisibility(View.GONE);
			}
			// Non-SIM profiles always get voicemail in slot four and settings in slot six.
			updateImageIcon(mVoiceMail, R.drawable.icons_standard_voicemail);
			mChatNameTv.setText(R.string.Home_MENU_VoiceMail_text);
			mVoiceMail.findViewById(R.id.click_bg).setOnClickListener(
					new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_PROFILE_VOICE_MAIL, R.string.MENU_VoiceMail_text));
			
			updateImageIcon(mSetting, R.drawable.ic_home_settings);
			mSettingNameTv.setText(R.string.MENU_Settings_text);
			mSetting.findViewById(R.id.click_bg).setOnClickListener(
					new OnVykeMenuItemClickListener(DefaultScreenResolver.ID_PROFILE_SETTINGS, R.string.MENU_Settings_text));
		}
		if (simProfile != null) {
			// Moves the SIM profile to the front of the strip.
			profiles.remove(simProfile);
			profiles.add(0,simProfile);
		}
		mAdapter.setProfiles(profiles);
		updateDashBoardProfile();

		// The badge counts are read 300 ms after the refresh, through UpdateBadgeRunnable.
		updateBadgeHandler.postDelayed(UpdateBadgeRunnable, 300);
	}


	/**
	 * Sets each ring badge from the SDK counts for the current profile. Zero hides the badge and
	 * clears its text. The chat and voicemail counts go to the same slots that updateProfileList
	 * bound them to.
	 */
	private void updateBadge() {
		if (mCurrentProfile== null)
			return;

		if(mActivity==null) return;

		int smsBadgeCount = ZalteriaSDK.getProfileManager().getSMSBadgeCount(mCurrentProfile.getProfileId());
		// SMS counts are looked up by getProfileId, but unseen calls by getId.
		int recentUnreadCount = ZalteriaSDK.getProfileManager().getTotalUnseenCallLogs(mCurrentProfile.getId());

		if (smsBadgeCount > 0) {
			mSmsBadgeView.setText(String.valueOf(smsBadgeCount));
			mSmsBadgeView.show();
		} else {
			mSmsBadgeView.setText("");
			mSmsBadgeView.hide();
		}

		if (recentUnreadCount > 0) {
			mRecentCallBadgeView.setText(String.valueOf(recentUnreadCount));
			mRecentCallBadgeView.show();
		} else {
			mRecentCallBadgeView.setText("");
			mRecentCallBadgeView.hide();
		}

		boolean vm = getResources().getBoolean(R.bool.HOME_SCREEN_support_voice_mail_in_sim_profile);

		// For SIM profiles the IM count sits on slot six when voicemail took slot four, and on
		// slot four otherwise. For non-SIM profiles slot four shows the voicemail count and slot
		// six's badge is cleared.
		if (mCurrentProfile.isSimProfile()) {
			int imBadgeCount = ZalteriaSDK.getIMManager().getIMBadgeNumber();
			if (imBadgeCount > 0) {
				if(vm) {
					mSettingBadgeView.setText(String.valueOf(imBadgeCount));
					mSettingBadgeView.show();	
					mChatBadgeView.setText("");
					mChatBadgeView.hide();
				} else {
					mChatBadgeView.setText(String.valueOf(imBadgeCount));
					mChatBadgeView.show();	
				}
			} else {
				mChatBadgeView.setText("");
				mChatBadgeView.hide();
				mSettingBadgeView.setText("");
				mSettingBadgeView.hide();
			}
		} else {
			int voiceMessageCount = ZalteriaSDK.getProfileManager().getVoiceMailBadgeCount(mCurrentProfile.getProfileId());
			if (voiceMessageCount > 0) {
				mChatBadgeView.setText(String.valueOf(voiceMessageCount));
				mChatBadgeView.show();					
			} else {
				mChatBadgeView.setText("");
				mChatBadgeView.hide();				
			}
			mSettingBadgeView.setText("");
			mSettingBadgeView.hide();				
		}
	}


	/**
	 * Draws the credit banner from Session's BalanceInfo; it returns after hiding the progress bar
	 * when no balance is loaded. Limited/unlimited mode shows a fixed text and no rotation.
	 * Otherwise it shows the balance, starts CreditRunnable at the first bundle after 3 s, and may
	 * show the low-credit message.
	 */
	private void updateCredit() {
		if(mActivity == null) {return;}

        mAvailableAmtProgress.setVisibility(View.GONE);
        mCreditView.setVisibility(View.VISIBLE);
        
		final BalanceInfo balanceInfo = Session.getInstance().balanceInfo;
		if(balanceInfo == null){return;}
		
		if(mActivity.getResources().getBoolean(R.bool.SUPPORT_LIMITED_UNLIMITED_PURCHASE)){
			if(balanceInfo.getBundleList().size() == 0) {
				mCreditAmountTv.setText(Utility.getStringResource(R.string.EMPTY_Bundle_purchase_required));
			} else {
				mCreditAmountTv.setText(Utility.getStringResource(R.string.BUNDLES_Purchased_unlimited));
			}
		} else {	
			// The flag is cleared before the balance is faded in, and mCurrencyAnimationCount is
			// set to 0 so the first timed pass shows bundle 0 rather than the balance again.
			mCreditAmountTv.setCompoundDrawables(null, null, null, null);
			showAmountWithAnimation(0, balanceInfo.getFormattedBalance(), -1);
			mCurrencyAnimationCount = 0;
	
			if((mCreditBannerView != null) && (mCreditView != null)) {
				// A balance of 0.5 or less counts as low, e.g. 0.50 shows the message and 0.51
				// does not. The message is shown only with HOME_SCEEN_show_low_credit on.
				if(balanceInfo.getBalanceValue() <= 0.5) {
					if(getActivity().getResources().getBoolean(R.bool.HOME_SCEEN_show_low_credit)) {
						mCreditMessage = (ZalteriaTextView) mCreditBannerView.findViewById(R.id.credit_message);
						mCreditMessage.setVisibility(View.VISIBLE);
					}
				}
			}
			// Removing first keeps a single pending pass, even though the fade's end callback also
			// posts one.
			mCreditHandler.removeCallbacks(CreditRunnable);
			mCreditHandler.postDelayed(CreditRunnable, 3000);
		}
	}


	/**
	 * Sets the flag icon (none when res is 0) and fades the banner text in over 1.5 s; the new
	 * text is set when the fade starts. While the fragment is visible, the end of the fade
	 * schedules the next CreditRunnable pass 3 s later, so each item lasts about 4.5 s.
	 */
	private void showAmountWithAnimation(final int res, final String text, final int currencyAnimationCount) {
        if(res > 0) {
        	// Flags are drawn at 60 by 40 px.
        	int iconWidth  = 60;
			int iconHeight = 40;
			Drawable flag = ZalteriaUIUtil.getDrawableUsingId(res, iconWidth, iconHeight);
        	mCreditAmountTv.setCompoundDrawables(flag, null, null, null);
        } else {
        	mCreditAmountTv.setCompoundDrawables(null, null, null, null);
        }
        
        ObjectAnimator anim = ObjectAnimator.ofFloat(mCreditAmountTv, "alpha", 0.0f, 1f).setDuration(1500);
        anim.setInterpolator(ACCELERATE_INTERPOLATOR);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
        		// Bundle passes always set their text. The balance pass (-1) sets it only if
        		// HOME_SCEEN_show_main_balance is on or the activity is gone.
        		if(currencyAnimationCount != -1 || (mActivity == null) ||  mActivity.getResources().getBoolean(R.bool.HOME_SCEEN_show_main_balance)) {
        			mCreditAmountTv.setText(text);
        		}
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {}
            
            @Override
            public void onAnimationEnd(Animator animation) {
                // A paused fragment lets the rotation end here instead of posting again.
                if(mIsVisible) {
                    mCreditHandler.removeCallbacks(CreditRunnable);
                	mCreditHandler.postDelayed(CreditRunnable, 3000);
                }
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {}
        });
        anim.start();
    }


	/**
	 * Registers the image-download, profile-update and SIM-number listeners with the profile
	 * manager; onStop unregisters them and nulls the fields, so each start creates new ones.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (mListener == null) {
			mListener = new ProfileAttachmentListener();
		}
	    ZalteriaSDK.getProfileManager().registerProfileImageDownloadListener(mListener);
	    
	    if(mProfileUpdateListener == null) {
	    	mProfileUpdateListener = new ProfileUpdateListener();
	    }
	    
	    ZalteriaSDK.getProfileManager().registerProfileUpdateListener(mProfileUpdateListener);

        if(simNumberUpdateListener == null) {
            simNumberUpdateListener = new SIMNumberUpdateListener();
        }

        ZalteriaSDK.getProfileManager().registerSIMNumberChangedListener(simNumberUpdateListener);
	}

	/**
	 * Without a usable picture file, the center shows the name's abbreviation, or the default
	 * image when the name is empty, with the standard border.
	 */
	private void updateEmptyProfile(String name) {
    	if (!TextUtils.isEmpty(name)){
    		String defaultName = StringUtil.generateAbbreviation(name);
			mCenterActionButton.drawRoundChar(defaultName);
			mCenterActionButton.setBorderColor(Utility.getColorResource(R.color.home_screen_profile_border_color));
			mCenterActionButton.setBorderWidth(Utility.convertDpToPixel(getResources().getDimension(R.dimen.home_screen_profile_border_width)));
		} else {
			mCenterActionButton.setImageResource(R.drawable.default_user_image);
			mCenterActionButton.setBorderColor(Utility.getColorResource(R.color.home_screen_profile_border_color));
			mCenterActionButton.setBorderWidth(Utility.convertDpToPixel(getResources().getDimension(R.dimen.home_screen_profile_border_width)));
		}
    }
    
    /**
     * Posted to the UI thread because it is also reached from SDK callbacks. Shows the number with
     * a "+" prefix and the SIM label or profile name, loads the picture through the cache when the
     * file exists, and switches between the top text and the ring for SIM profiles.
     */
    private void updateDashBoardProfile() {
		if(this.getActivity() == null) { return; }
		this.getActivity().runOnUiThread(() -> {
			if(mCurrentProfile != null ) {
				String number = mCurrentProfile.getProfileNumber();

				mDashBoardProfileNumber.setText(String.format("+%s", number));

				String name;
				if(mCurrentProfile.isSimProfile()) {
					name = Utility.getStringResource(R.string.MENU_SIM_no_text);
				} else {
					name = mCurrentProfile.getProfileName();
				}

				mDashBoardProfileName.setText(name);

				//Force contact sync
				if(TextUtils.isEmpty(name) || TextUtils.isEmpty(number)) {
					ZalteriaSDK.getProfileManager().syncAllProfiles();
				}

				Uri currentProfileImageUri = mCurrentProfile.getProfileImageUri();
				// Only a file that exists at the URI's path is loaded; any other case falls back
				// to updateEmptyProfile.
				if (currentProfileImageUri != null && !TextUtils.isEmpty(currentProfileImageUri.getPath())) {
					File profileImageFile = new File(currentProfileImageUri.getPath());
					if (profileImageFile.exists()) {
						mImageCache.loadImage(currentProfileImageUri.getPath(), mCenterActionButton);
						if(getActivity() != null) {
							int borderColor = getActivity().getResources().getColor(R.color.home_screen_profile_border_color);
							mCenterActionButton.setBorderColor(borderColor);
							mCenterActionButton.setBorderWidth(Utility.convertDpToPixel(getResources().getDimension(R.dimen.home_screen_profile_border_width)));
						}
					} else {
						updateEmptyProfile(name);
					}
				}else{
					updateEmptyProfile(name);
				}

				ZalteriaUIUtil.updateAvailability(mCurrentProfile, availabilityStatusImg);

				if (mCurrentProfile.isSimProfile()) {
					// With HOME_SCREEN_Enable_Sim_profile off, a SIM profile hides the ring and
					// shows HOME_SCREEN_Top_text instead.
					if(Utility.getResource().getBoolean(R.bool.HOME_SCREEN_Enable_Sim_profile)) {
						mTopTextView.setVisibility(View.GONE);
						mCircleLayoutParent.setVisibility(View.VISIBLE);
					} else {
						mTopTextView.setVisibility(View.VISIBLE);
						mTopTextView.setText(R.string.HOME_SCREEN_Top_text);
						mCircleLayoutParent.setVisibility(View.GONE);
					}
				} else {
					mTopTextView.setVisibility(View.GONE);
					mCircleLayoutParent.setVisibility(View.VISIBLE);
				}



			} else {
				// Without a current profile the dashboard is blanked to the default picture with
				// no availability icon.
				mDashBoardProfileNumber.setText("");
				mDashBoardProfileName.setText("");
				mCenterActionButton.setImageResource(R.drawable.default_user_image);
				availabilityStatusImg.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Only a completed transfer matters: it reloads the active profile and refreshes the list and
	 * dashboard on the UI thread.
	 */
	private class ProfileAttachmentListener implements ZKFileTransferListener {


		@Override
		public void onFileTransferProgress(ZKFileTransferOperation fileTransferObject) {

		}

		@Override
		public void onFileTransferFail(ZKFileTransferOperation fileTransferObject, ZKFileTransferException e) {

		}

		@Override
		public void onFileTransferComplete(ZKFileTransferOperation fileTransferObject) {
			if(getActivity() == null) { return; }
			getActivity().runOnUiThread(() -> {
				mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
				updateProfileList();
			});
		}

		@Override
		public void onFileTransferStarted(ZKFileTransferOperation fileTransferObject) {
		}

	}
	
	/**
	 * Unregisters the three SDK listeners that onStart registered, then clears the dashboard, the
	 * strip and the invite banner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (mListener != null){
			ZalteriaSDK.getProfileManager().unregisterProfileImageDownloadListener(mListener);
			mListener = null;
		}
		
		if(mProfileUpdateListener != null) {
			ZalteriaSDK.getProfileManager().unregisterProfileUpdateListener(mProfileUpdateListener);
			mProfileUpdateListener = null;			
		}

        if(simNumberUpdateListener != null) {
            ZalteriaSDK.getProfileManager().unregisterSIMNumberChangedListener(simNumberUpdateListener);
            simNumberUpdateListener = null;
        }
		removeDetails();
	}
	
	private void removeDetails(){
		mDashBoardProfileNumber.setText("");
		mDashBoardProfileName.setText("");
		mCenterActionButton.setImageResource(R.drawable.default_user_image);
		availabilityStatusImg.setVisibility(View.GONE);
		// setProfiles receives null here, which empties the strip until the next refresh.
		mAdapter.setProfiles(null);
		mInviteBanner.removeAllViews();		
		mInviteBanner.setVisibility(View.GONE);
	}
	
	/**
	 * Opens a main-menu screen by fragment id. The title resource becomes the screen title for
	 * every item except the keypad, which uses the overload without one.
	 */
	private class OnVykeMenuItemClickListener implements View.OnClickListener {
		private final int mFragmentId;
		private final int mTitle;
		public OnVykeMenuItemClickListener(int fragmentId, int title) {
			mFragmentId = fragmentId;
			mTitle = title;
		}
		@Override
		public void onClick(View v) {
			if (mFragmentId == DefaultScreenResolver.ID_CONTACTS_FRAGMENT){
				// For contacts, a missing read permission ends the click; PermissionUtil receives
				// request code 501.
				if(!PermissionUtil.hasContactsReadPermission(getActivity(), 501)){
					return;
				}
			}
			Intent intent ;
			if (mTitle ==  R.string.MENU_Keypad_text){
				intent = MainMenuItemsActivity.getMainMenuItemIntent(NewHomeScreenFragment.this.getActivity(), mFragmentId);
			} else {
				intent = MainMenuItemsActivity.getMainMenuItemIntent(NewHomeScreenFragment.this.getActivity(), mFragmentId, Utility.getStringResource(mTitle));
			}

			if(getActivity() == null) { return;}

			getActivity().startActivity(intent);
		}
	}

	

	/**
	 * SDK chat-list changes redo the whole profile refresh on the UI thread, which also
	 * reschedules the badges.
	 */
	private class OnChatListChangeListener implements ZKIMManager.OnChatsListChangedListener {

		@Override
		public void onChatsListChanged() {
			if(mActivity == null) { return; }
			mActivity.runOnUiThread(() -> updateProfileList());
		}
	}
	
	/**
	 * Re-reads the active profile before refreshing, so an SDK profile change replaces any pending
	 * strip choice.
	 */
	private class ProfileUpdateListener implements ZKProfileManager.OnProfileUpdateListener {
		@Override
		public void profileUpdated() {
			if(mActivity == null) { return; }
			mActivity.runOnUiThread(() -> {
				mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
				updateProfileList();
			});
		}
	}


	/**
	 * The walkthrough starts first. When the account manager is waiting for an email-update code,
	 * UpdateEmailActivity is opened as well.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		showCaseView();
		
		if(InnerAPI.getAccountManager().waitingForUpdateEmailOTP()){		
			Intent updateEmailIntent  = new Intent(getActivity(), UpdateEmailActivity.class);
			mActivity.startActivity(updateEmailIntent);
		}
		
	}

    /**
     * Shows the walkthrough at most once. An app update, or an earlier run, only marks it seen;
     * otherwise it is marked seen before anything is built. The steps are a full-screen tip plus
     * three targeted tips when HOME_SCEEN_show_tip_screen is on. Tablets are locked to portrait
     * while it runs.
     */
    public void  showCaseView() {

		if (InnerZalteriaSDK.isAppBupdated()) {
			ZalteriaSettingPreferences.setShowCaseViewSeen();
			return;
		}

    	if ( ZalteriaSettingPreferences.getShowCaseViewSeen()){
    		return;
    	}
		
    	ZalteriaSettingPreferences.setShowCaseViewSeen();
	    	
		ShowcaseConfig config = new ShowcaseConfig();
		config.setFadeDuration(150);
		
		// The id passed here names this sequence for the showcase library, and hasFired below is
		// read for that sequence.
		final MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), Utility.getStringResource(R.string.APP_name) +  "111111");
		sequence.setConfig(config);
		
		int maskColor = Utility.getColorResource(R.color.walk_through_mask_color);
		
		sequence.addSequenceItem(
        		 new MaterialShowcaseView.Builder(getActivity(), R.layout.view_walk_through_full)
        		         .setMaskColour(maskColor)
        		         .withRectangleShape(true)
        		         .build()	
        		);
		
		if(getActivity().getResources().getBoolean(R.bool.HOME_SCEEN_show_tip_screen)) {
			sequence.addSequenceItem(
					new MaterialShowcaseView.Builder(getActivity(), R.layout.view_walk_through_center_item)
							.setTarget(mCenterItems)
							.withRectangleShape(true)
							.setMaskColour(maskColor)
							.build()
			);

			sequence.addSequenceItem(
					new MaterialShowcaseView.Builder(getActivity(), R.layout.view_walk_through_bottom_item)
							.setTarget(mRecycleViewLayouts)
							.withRectangleShape(true)
							.setMaskColour(maskColor)
							.build()
			);

			sequence.addSequenceItem(
					new MaterialShowcaseView.Builder(getActivity(), R.layout.view_walk_through_balance_item)
							.setTarget(mCreditView)
							.withRectangleShape(true)
							.setMaskColour(maskColor)
							.build()
			);
		}
		// After each dismissal, tablets get their orientation back once the sequence has fired.
		// The dismissal at TIP_SCREEN_ask_audio_permission_position asks for audio permission when
		// TIP_SCREEN_ask_audio_permission is on.
		sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
			@Override
			public void onDismiss(MaterialShowcaseView itemView, int position) {
				if(getActivity() != null && ZalteriaUIUtil.isTablet(getActivity())
						&& sequence.hasFired() ){
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				if (position == getActivity().getResources().getInteger(R.integer.TIP_SCREEN_ask_audio_permission_position) && getActivity().getResources().getBoolean(R.bool.TIP_SCREEN_ask_audio_permission)){
                    PermissionUtil.hasRecordAudioPermission(getActivity(), 200);
                }
			}
		});
		 
		 // On a tablet whose sequence has not fired, portrait is requested first and the sequence
		 // starts 500 ms later. All other cases start it at once.
		 if(getActivity() != null && ZalteriaUIUtil.isTablet(getActivity())
				 && !sequence.hasFired()) {
			 getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			 Handler handler = new Handler();
			 handler.postDelayed(new Runnable() {
				 @Override
				 public void run() {
					 sequence.start();
				 }
			 }, 500);
		 } else {
			 sequence.start();
		 }
	}

	
	@Override
	public void setUserCredit(float userCredit, String currencySymbol) {}

	/**
	 * When the SIM profile changes, shows an alert with the registered phone number, prefixed with
	 * "+", on the UI thread.
	 */
	private class SIMNumberUpdateListener implements ZKProfileManager.OnSIMProfileChangedListener {

		@Override
		public void onSIMProfileChanged() {
			if(mActivity == null) { return; }
			mActivity.runOnUiThread(() -> {
				String primaryNumber = ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();
				String primaryNumberWithSymbol = "+" + primaryNumber;
				String message = getString(R.string.CHANGE_NUMBER_success_message, primaryNumberWithSymbol);
				DialogUtil.showAlert(mActivity, message);
			});
		}
	}
}
