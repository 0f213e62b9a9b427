/*
 * Shows the active profile's recent call log in a swipe-to-reveal list. The list is loaded off the
 * UI thread by a cursor loader, and a low-credit banner can appear after the user returns from a
 * call. onCreate builds the image loader that onCreateView hands to the adapter. onResume reloads
 * the list, marks calls as read and registers for block-state events, and onPause unregisters
 * them. A call to a blocked number waits in three fields until blockStatusChanged reports the
 * unblock, and isFromCall links a placed call to the credit check on the next resume.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaNotificationMgr;
import com.belbelio.android.controller.Session;
import com.belbelio.android.interfaces.ZalteriaCreditInterface;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.adapter.RecentCallListAdapter;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.util.cache.ImageCache;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaListView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

/**
 * One instance serves as loader callback, credit receiver, adapter item listener and block-state
 * listener, so all of those sources call back into the same fields.
 */
public class RecentCallListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ZalteriaCreditInterface,
		RecentCallListAdapter.RecentCallItemSelectedListener, ZKIMManager.ZKBlockStateChangeListener{

    private final static String TAG = RecentCallListFragment.class.getName();
    private ZalteriaListView mZalteriaListView;

    private RecentCallListAdapter mListAdapter;
    /**
     * Set when a call screen is opened and read by onResume; setUserCredit clears it, so the
     * credit check runs once per call.
     */
    private boolean isFromCall = false;
    /**
     * Set by moveToNewContact so the next onResume clears the adapter's cache once.
     */
    private boolean mIsFromNewContact = false;
    /**
     * Empty-state widgets from the inflated stub; they stay hidden until a load finishes with no
     * rows.
     */
    private TextView mViewStubProgress;
    private TextView mViewStubText;
    private ImageView mViewStubImage;

    private ContactImgLoader mContactImgLoader;

    private RelativeLayout mCreditBannerView;
    private LinearLayout mCreditView;
    private ZalteriaButton mCreditAddBtn;

	/**
	 * Hold a call that is waiting for its number to be unblocked; blockStatusChanged reads them
	 * and then nulls the number so the call is placed only once.
	 */
	private boolean isPreviousActionPSTN = false;
	private String previousActionPhoneNumber = null;
	private String previousActionName = null;

	/**
	 * Static helpers so anonymous listeners can reach the adapter and the banner animation through
	 * an explicit instance.
	 */
	static RecentCallListAdapter getListAdapter(RecentCallListFragment rec) {
        return rec.mListAdapter;
    }

    static void showCreditLowAnimation(RecentCallListFragment rec) {
        rec.startCreditLowAnimation();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        this.isFromCall = false;
        // The image loader must exist before onCreateView, because initList passes it into the
        // adapter.
        mContactImgLoader = new ContactImgLoader(
                getActivity(), 75) {};
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                getActivity(), "voca");
        // The memory cache share is set before the cache is attached to the fragment manager.
        cacheParams.setMemCacheSizePercent(0.60f);
        mContactImgLoader.addImageCache(getActivity()
                .getSupportFragmentManager(), cacheParams);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Inflated without a parent, so the root's layout params from XML are not applied; the
        // lint suppression covers this.
        View mRootView = inflater.inflate(R.layout.recent_call_layout, null);

        mCreditBannerView = (RelativeLayout) mRootView
                .findViewById(R.id.creditBannerView);
        // The banner container is visible, but its credit view stays hidden until
        // startCreditLowAnimation shows it.
        mCreditBannerView.setVisibility(View.VISIBLE);

        mCreditView = (LinearLayout) mRootView
                .findViewById(R.id.home_credit_view);
        mCreditView.setVisibility(View.GONE);

        mCreditAddBtn = (ZalteriaButton) mRootView
                .findViewById(R.id.btnAdd);

        mCreditAddBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(MainMenuItemsActivity.getMainMenuItemIntent(getActivity(), DefaultScreenResolver.ID_NEW_CREDITS, Utility.getStringResource(R.string.CREDIT_Title)));
            }
        });

        initList(mRootView);
        PermissionUtil.hasContactsReadPermission(getActivity(), 10);

        return mRootView;
    }

    private void initList(View rootView) {

        // The list view must be found before initViewStub runs, because initViewStub sets its
        // empty view.
        mZalteriaListView = (ZalteriaListView) rootView.findViewById(R.id.recentcall_listView);

        initViewStub(rootView);
        mListAdapter = new RecentCallListAdapter(getActivity(), null, true,
                this, mContactImgLoader);
        mZalteriaListView.setSwipeMode(ZalteriaListView.SWIPE_MODE_LEFT);
        mZalteriaListView.setSwipeActionLeft(ZalteriaListView.SWIPE_ACTION_REVEAL);
        // The left offset is the screen width in pixels minus the delete-button width, so a swipe
        // stops with only the button showing; for example, 1080 px minus 240 px gives 840 px.
        mZalteriaListView.setOffsetLeft(Utility.convertDpToPixel(
                Utility.getDeviceWidthInDp()) - Utility.getResource().getDimension(R.dimen.list_item_delete_btn_width));
        mZalteriaListView.setAnimationTime(200l);
        mZalteriaListView.setAdapter(mListAdapter);
        // Image work is paused during flings and touch scrolls. On idle, rows are re-bound before
        // work resumes, so rows skipped during the scroll get their images.
        mZalteriaListView.setScrollStateListener(new ZalteriaListView.OnScrollStateListener() {
            @Override
            public void scrollStateFling() {
                getListAdapter(RecentCallListFragment.this).setPauseWork(true);
            }

            @Override
            public void scrollStateIdle() {
                getListAdapter(RecentCallListFragment.this).notifyDataSetChanged();
                getListAdapter(RecentCallListFragment.this).setPauseWork(false);
            }

            @Override
            public void scrollStateTouchScroll() {
                getListAdapter(RecentCallListFragment.this).setPauseWork(true);
            }
        });
    }


    private void initViewStub(View rootView) {

        // The stub is inflated at once so its text and image can be styled before any data
        // arrives.
        ViewStub emptyView = (ViewStub) rootView.findViewById(android.R.id.empty);
        View viewStub = emptyView.inflate();
        mViewStubProgress = (TextView) viewStub.findViewById(R.id.listview_viewstub_progress);
        mViewStubText = (TextView) viewStub.findViewById(R.id.listview_viewstub_text);

        mViewStubImage = (ImageView) viewStub.findViewById(R.id.view_stub_image);
        Drawable drawable = ThemeUtil.convertThemeDrawable(R.drawable.clock,
                Utility.getColorResource(R.color.empty_list_icon_color));
        mViewStubImage.setImageDrawable(drawable);
        mViewStubText.setText(Utility
                .getStringResource(R.string.RECENT_CALL_empty_text));

        mZalteriaListView.setEmptyView(emptyView);
        // All three are hidden so the empty message does not flash while the first load is
        // running.
        mViewStubProgress.setVisibility(View.GONE);
        mViewStubText.setVisibility(View.GONE);
        mViewStubImage.setVisibility(View.GONE);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration at the end of onResume, so events arrive only while the
        // fragment is resumed.
        ZalteriaSDK.getIMManager().unregisterBlockStateListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the cache once after returning from the new-contact screen; the flag stays set if
        // the adapter is not yet built.
        if (mIsFromNewContact) {
            if (mListAdapter != null) {
                mListAdapter.clearCache();
                mIsFromNewContact = false;
            }
        }
        // Re-queries on every resume, so calls made elsewhere show up.
        restartLoader();
        if (mCreditView != null) {
            mCreditView.setVisibility(View.GONE);
        }

		// After a call, credit is fetched again only if the session marks it as changed; otherwise
		// the cached balance goes straight to setUserCredit.
		if (isFromCall) {
			if (Session.getInstance().isUserCreditChanged()) {
				Utility.getUserCreditInfo();
			} else {
				setUserCredit(Session.getInstance().userCreditBalance,
						Session.getInstance().userCreditCurrencyCode);
			}

		}

        ZKProfile profile = ZalteriaSDK.getProfileManager().getActiveProfile();
        if (profile != null){
            // With no active profile there is nothing to show, so the host activity is closed
            // instead.
            ZalteriaSDK.getProfileManager().setRecentCallAsReadForProfile(-1L,profile.getId());
            ZalteriaNotificationMgr.getInstance().cancelMissedCallNotification(profile.getProfileId());
        }else{
            if (mActivity != null) {
                mActivity.finish();
            }
        }
		ZalteriaSDK.getIMManager().registerBlockStateListener(this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; only loader id 0 is used.
        return new RecentCallLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor means the loader found no profile manager or no active profile, and it
        // gets the same empty state as a zero-row cursor.
        if (cursor != null) {
            String count = "" + cursor.getCount();
            ZVLog.d(TAG, count);
            mListAdapter.swapCursor(cursor);
            if (cursor.getCount() == 0) {
                mViewStubText.setVisibility(View.VISIBLE);
                mViewStubImage.setVisibility(View.VISIBLE);
            }
        } else {
            mViewStubText.setVisibility(View.VISIBLE);
            mViewStubImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it does not hold one the loader is about to release.
        mListAdapter.swapCursor(null);
    }

    private static class RecentCallLoader extends
            CursorLoader {

        public RecentCallLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {

            if (ZalteriaSDK.getProfileManager() == null) {
                return null;
            }

            ZKProfile profile = ZalteriaSDK.getProfileManager()
                    .getActiveProfile();
            if (profile == null) {
                return null;
            }
            int recentCallCount = Utility.getResource().
                    getInteger(R.integer.recent_call_count);
            return InnerAPI.getVykeManager().queryCallLogs(profile.getId(), recentCallCount);
        }

    }

    /**
     * Uses restart rather than init so every call runs a fresh query and replaces the old cursor.
     */
    private void restartLoader() {
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Shows whatever amount and message Session holds at that moment. setUserCredit calls
     * Utility.getMessageForCreditBanner just before this.
     */
    private void startCreditLowAnimation() {
        String creditAmount = Session.getInstance().finalValue;
        String message = Session.getInstance().message;

        final TextView creditAmountTv = (ZalteriaTextView) mCreditBannerView
                .findViewById(R.id.tvAvailableAmount);
        final TextView creditMessageTv = (ZalteriaTextView) mCreditBannerView
                .findViewById(R.id.credit_message);

        creditAmountTv.setText(creditAmount);
        creditMessageTv.setText(message);

        mCreditView.setVisibility(View.VISIBLE);
        Utility.slideToBottom(mCreditBannerView);
    }

    @Override
    public void updateList() {
        restartLoader();
    }

    @Override
    public void moveToChat(long chatId, String mobileNumber, String name) {
        Utility.moveToMsgScreen(mActivity, chatId, mobileNumber, name);
    }

    @Override
    public void moveToSMS(long contactId, String mobileNumber, String name) {
        // The chat is created under the active profile's id; if checkErrorForChatId reports a
        // problem, the conversation screen is not opened.
        ZKProfile profile = ZalteriaSDK.getProfileManager().getActiveProfile();
        long chatId = Utility.createChatForSMS(contactId, mobileNumber, name, profile.getProfileId());
        if (Utility.checkErrorForChatId(chatId, this.getActivity())) {
            return;
        }

        ZalteriaUIUtil.startConversationActivity(getActivity(), chatId, true, false, false);
    }

    @Override
    public void makeCall(String callId, String contactName, boolean isPstn) {

		// A null or empty id does nothing.
		if (TextUtils.isEmpty(callId)){
			return;
		}

		// For a blocked number, the alert offers to unblock it. On OK, the call details are stored
		// and the unblock is requested, and the call itself is placed later in blockStatusChanged.
		// Cancel does nothing.
		if (ZalteriaSDK.getIMManager().isPhoneNumberBlocked(callId)) {
			DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.BLOCK_list_unblock_title),
					Utility.getStringResource(R.string.BLOCK_contact_action_alert),
					Utility.getStringResource(R.string.COMMON_ok), () -> {
						previousActionPhoneNumber = callId;
						previousActionName = contactName;
						isPreviousActionPSTN = isPstn;
						ZalteriaSDK.getIMManager().unblockUserPhoneNumber(callId);
					}, Utility.getStringResource(R.string.COMMON_cancel), null);
		} else {
			// Marks the call so the next onResume checks the user's credit.
			isFromCall = true;
			Utility.moveToCallScreen(mActivity, callId, contactName, isPstn, null);
		}
    }

    @Override
    public void setUserCredit(float balance, String currencyCode) {
        // Clears the flag first, so this runs once per call. A balance above 2 returns with no
        // banner: 1.5 or exactly 2 show it, while 2.5 does not. An empty currency code also skips
        // the banner, even though the flag is already cleared.
        if (isFromCall) {
            isFromCall = false;
            if (balance > 2)
                return;

            // Posted to the UI thread because it updates views.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(currencyCode)) {
                        Utility.getMessageForCreditBanner(
                                balance, currencyCode);
                        RecentCallListFragment
                                .showCreditLowAnimation(RecentCallListFragment.this);
                    }
                }
            });

        }
    }


    @Override
    public void moveToNewContact(String number) {
        // Makes the next onResume clear the adapter's cache.
        mIsFromNewContact = true;
        Intent newContactIntent = new Intent(mActivity, Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_NEW_CONTACT_ACTIVITY));
        newContactIntent.putExtras(NewContactFragment.getExtraBundle(number));
        startActivity(newContactIntent);
    }

    @Override
    public void closeOpenedItem() {
        // Closes any row left open by a swipe.
        mZalteriaListView.closeOpenedItems();
    }

    @Override
    public boolean hasOpenedItem() {
        // Tells the adapter whether a swiped row is still open.
        return mZalteriaListView.isAnyOpen();
    }

	@Override
	public void blockStatusChanged(String phoneNumber, boolean blocked) {
		// Only an unblock of the pending number places the call. With no pending number,
		// equalsIgnoreCase(null) is false, so nothing happens; the number is nulled afterwards so
		// repeated events do not call again.
		if (!blocked){
			if (phoneNumber.equalsIgnoreCase(previousActionPhoneNumber)){
				isFromCall = true;
				Utility.moveToCallScreen(mActivity, previousActionPhoneNumber, previousActionName, isPreviousActionPSTN, null);
				previousActionPhoneNumber = null;
			}
		}

	}

	@Override
	public void unblockedAllNumbers() {

	}
}
