/*
 * Shows one contacts list (all, free, international or a group list), chosen by the fragment
 * arguments and fed by a cursor loader whose query depends on the loader id. onAttach reads the
 * arguments, onCreateView builds the views, onViewCreated wires the adapters and listeners, and
 * onActivityCreated starts the loader. onLoadFinished then builds letter sections, picks the plain
 * or sectioned adapter and toggles the dictionary index and the alphabet grid. Typing in the
 * search box restarts the loader with the search id, and clearing the box restarts the screen's
 * own id. Contact-change events reload at once while resumed, or set a flag that onResume
 * consumes; a call to a blocked number is remembered and placed once the block listener reports
 * that number unblocked.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belbelio.android.R;
import com.belbelio.android.controller.Session;
import com.belbelio.android.interfaces.ZalteriaCreditInterface;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.adapter.ContactsListAdapter;
import com.belbelio.android.ui.adapter.DictionaryAdapter;
import com.belbelio.android.ui.adapter.SimpleSectionedListAdapter;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.util.cache.ImageCache;
import com.belbelio.android.widget.FastSearchListView;
import com.belbelio.android.widget.MultiSwipeRefreshLayout;
import com.belbelio.android.widget.ZalteriaAlphaGridView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaListView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.jaltebex.VykeApplication;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKContactsManager;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;
import java.util.List;

public class SubContactFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        FastSearchListView.OnListSectionListener, ZalteriaCreditInterface, ContactsListAdapter.ContactItemSelectedListener,
        ZalteriaAlphaGridView.OnAlphaItemClickListener, ZKIMManager.ZKBlockStateChangeListener {

    /**
     * Gates the debug logging in the loader and in the lifecycle callbacks.
     */
    private static final boolean DBG = true;

    private static final String TAG = "SubContactFragment";

    /**
     * Loader ids also act as the query selector inside ContactCursorLoader.loadInBackground, so
     * each id must stay distinct and match a case there and in onCreateLoader.
     */
    private static final int LOADER_ID_ALL_CONTACTS = 1;

    private static final int LOADER_ID_FREE_CONTACTS = 2;

    private static final int LOADER_ID_INTERNATIONAL_CONTACTS = 3;

    private static final int LOADER_ID_GROUP_CONTACTS = 4;

    private static final int LOADER_ID_SEARCH_CONTACTS = 5;

    /**
     * Delay in milliseconds before RUNNABLE_TO_HIDE_ALPHA hides the alphabet grid that showAlpha
     * reveals on the first large load.
     */
    private static final int HIDE_APLHA_PROTECTION_TIME = 2000;

    /**
     * Argument keys written by getBundle and read back in onAttach; this class writes INTENT_TITLE
     * but never reads it.
     */
    public static final String INTENT_SCREEN = "screen";

    public static final String INTENT_TITLE = "title";

    private TextView mViewStubProgress;

    private TextView mViewStubText;

    /**
     * Stays -1 when the arguments carry no group id; it is only passed on to the group loader.
     */
    private long groupId = -1;

    public static final String GROUPID = "groupId";

    public static final String INTENT_IS_SIM_CONTACT = "is_sim_contacts";

    public enum ROW_ITEM {
        FREE,
        MESSAGE,
        PSTN,
        DETAIL,
        MORE
    }

    /**
     * makeCall sets these three fields when the user agrees to unblock a number, so
     * blockStatusChanged can start that same call once the unblock is reported.
     */
    private boolean isPreviousActionPSTN = false;

    private String previousActionPhoneNumber = null;

    private String previousActionName = null;

    /**
     * Identifies when the UI is out of focus and in focus
     **/
    private boolean mIsViewPaused = true;

    /**
     * flag denoting if there is any change in contacts after the view is paused.
     **/
    private boolean mHasContactsChangedEvent;

    /**
     * when contacts change event happens, refresh the list data
     **/
    private final ZKContactsManager.OnContactsChangedListener onContactsChangedListener = new ZKContactsManager.OnContactsChangedListener() {

        // Registered in onCreate and removed in onDestroy; doWhenContactsChanged moves the work to
        // the UI thread before it touches any fragment state.
        @Override
        public void onContactsChanged() {
            doWhenContactsChanged();
        }
    };

    /**
     *  BroadcastReceiver for handling new contact activities
     */
    BroadcastReceiver mZalteriaNewContactReceiver = new BroadcastReceiver() {
        // Registered in onAttach for the new-contact local broadcast and removed in onDetach; it
        // uses the same deferred refresh path as the contacts manager callback.
        @Override
        public void onReceive(Context context, Intent intent) {
            doWhenContactsChanged();
        }
    };

    /**
     * The screen kind from the arguments selects the loader id, whether the invite banner or the
     * footer is shown, whether the search bar is hidden, and whether the options menu is inflated.
     */
    public enum CONTACT_SCREEN {
        ALL, INTERNATIONAL, FREE, GROUP
    }

    private RelativeLayout mCreditBannerView;

    private LinearLayout mAlphaLayout;

    /**
     * Once this is true, showAlpha never reveals the grid again; onCreate sets it up front on
     * small screens so that the grid is never shown there.
     */
    private boolean mIsAlphaShown = false;

    private LinearLayout mCreditView;

    private ZalteriaButton mCreditAddBtn;

    /**
     * keeps current Screen type
     */
    private CONTACT_SCREEN mCurrentScreen;

    private LinearLayout mInviteBanner;

    /**
     * Last non-empty cursor delivered for a non-group screen; the cancel button checks its row
     * count to choose between the sectioned and the plain adapter.
     */
    private Cursor mContactCursor;

    private ZalteriaListView mZalteriaListView;

    private ZalteriaAlphaGridView mAlphaGridView;

    private ZalteriaEditText mSearchView;

    private ZalteriaButton mCancelButton;

    private LinearLayout mSearchLayout;

    private View mGrayedOutView;

    /**
     * Built in onLoadFinished, each entry pairs a cursor position with an upper-case letter, with
     * an optional leading '#'; getSectionPosition searches this list.
     */
    private List<SimpleSectionedListAdapter.Section> mSections;

    private ContactsListAdapter mContactAdapter;

    /**
     * Wraps mContactAdapter to add section headers, and is installed only when a load returns more
     * than 30 rows.
     */
    private SimpleSectionedListAdapter mParentAdapter;

    private MultiSwipeRefreshLayout mSwipeRefreshLayout;

    private FastSearchListView mDictionaryIndexList;

    private View contactScreenGrouplayout;

    /**
     * Image loader with its own cache, registered through the activity's fragment manager in
     * onCreate.
     */
    private ContactImgLoader mContactImgLoader;

    /**
     * Handler on the main looper, used for the grid-hide timer and the dual-pane first-contact
     * post; it stays null until onCreate runs.
     */
    private Handler mHandler;

    /**
     * When this is true, onResume reloads the group list once and then clears the flag.
     */
    private boolean needToUpdateForGroup = false;

    /**
     * CursorLoader whose query is chosen by the id given at construction, not by a content URI.
     * Because the class is static, every value it needs is copied in by onCreateLoader, and each
     * constructor fills only the fields its id uses.
     */
    private static class ContactCursorLoader extends CursorLoader {

        private int id;

        private CONTACT_SCREEN currentScreen;

        private long groupId;

        private String searchText;

        private boolean mIsSimContact;

        /**
         * Used for the all, free and international ids; currentScreen stays null here, so the
         * debug logs print null for these loaders.
         */
        public ContactCursorLoader(int id, Context context, boolean isSimContact) {
            super(context);
            this.id = id;
            this.mIsSimContact = isSimContact;
        }

        /**
         * Used only for the search id; currentScreen decides which of the filtered queries runs.
         */
        public ContactCursorLoader(int id, String searchText, Context context, CONTACT_SCREEN currentScreen, boolean isSimContact) {
            super(context);
            this.id = id;
            this.searchText = searchText;
            this.currentScreen = currentScreen;
            this.mIsSimContact = isSimContact;
        }

        /**
         * Used for the group id; the group query does not read mIsSimContact.
         */
        public ContactCursorLoader(int id, long groupId, Context context) {
            super(context);
            this.mIsSimContact = true;
            this.id = id;
            this.groupId = groupId;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            if (DBG)
                ZVLog.d(TAG, "Loader - onStartLoading, view: " + currentScreen + " id = " + id);
        }

        /**
         * Runs inside the loader's background work. An unknown id returns null, which
         * onLoadFinished handles the same way as an empty result.
         */
        @Override
        public Cursor loadInBackground() {
            if (DBG)
                ZVLog.d(TAG, "Loader - loadInBackground, view: " + currentScreen + " id = " + id);
            switch (this.id) {
                case LOADER_ID_ALL_CONTACTS: {
                    return ZalteriaSDK.getContactsManager().queryContacts();
                }
                case LOADER_ID_INTERNATIONAL_CONTACTS: {
                    return InnerAPI.getContactsManager().queryInternationalContacts();
                }
                // In non-SIM mode the free screen lists profile contacts with a null filter; in
                // SIM mode it uses the free-contact query.
                case LOADER_ID_FREE_CONTACTS: {
                    if (!mIsSimContact) {
                        return InnerAPI.getContactsManager().queryAllProfileContacts(null);
                    } else {
                        return ZalteriaSDK.getContactsManager().queryAllFreeContacts();
                    }
                }
                case LOADER_ID_GROUP_CONTACTS: {
                    return InnerAPI.getContactsManager().getAllContactsInList(groupId);
                }
                // International and free screens use their own filtered queries; every other
                // screen, group included, falls through to a name match across all contacts.
                case LOADER_ID_SEARCH_CONTACTS: {
                    if (currentScreen == CONTACT_SCREEN.INTERNATIONAL) {
                        return InnerAPI.getContactsManager().queryInternationalContacts(searchText);
                    } else if (currentScreen == CONTACT_SCREEN.FREE) {
                        if (!mIsSimContact) {
                            return InnerAPI.getContactsManager().queryAllProfileContacts(searchText);
                        } else {
                            return ZalteriaSDK.getContactsManager().queryContactsMatchingName(
                                    ZKContactsManager.ContactsFilterType.ZKUser, searchText);
                        }
                    }
                    return ZalteriaSDK.getContactsManager().queryContactsMatchingName(searchText);
                }
                default:
                    break;
            }
            return null;
        }
    }

    /**
     * @param title sets the title of the action bar
     * @param screen identifying the screen type
     * @param groupId id of the group
     * @param isSimContact is sim contacts
     * @return Bundle
     */
    public static Bundle getBundle(String title, CONTACT_SCREEN screen, long groupId, boolean isSimContact) {
        Bundle b = new Bundle();
        b.putString(INTENT_TITLE, title);
        b.putLong(GROUPID, groupId);
        b.putSerializable(INTENT_SCREEN, screen);
        // When this key is absent, onAttach falls back to true, so the three-argument overload
        // below gives SIM mode.
        b.putBoolean(INTENT_IS_SIM_CONTACT, isSimContact);
        return b;
    }

    /**
     * Package-level accessor that lets ListSelectionRunnable reach the private list; it returns
     * null until onCreateView has run.
     */
    static ZalteriaListView getZalteriaListView(SubContactFragment fragment) {
        return fragment.mZalteriaListView;
    }

    /**
     * Set whenever a call screen is launched from here; the next onResume on a non-group screen
     * clears it and refreshes the credit figure.
     */
    private boolean mIsFromCall;

    /**
     * initLoader reuses an existing loader for the id along with its last result, whereas
     * resetData forces a new query; when mCurrentScreen is null, no loader starts.
     */
    public void initData() {
        if (mCurrentScreen == CONTACT_SCREEN.ALL) {
            getLoaderManager().initLoader(LOADER_ID_ALL_CONTACTS, null, this);
        } else if (mCurrentScreen == CONTACT_SCREEN.FREE) {
            getLoaderManager().initLoader(LOADER_ID_FREE_CONTACTS, null, this);
        } else if (mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL) {
            getLoaderManager().initLoader(LOADER_ID_INTERNATIONAL_CONTACTS, null, this);
        } else if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
            getLoaderManager().initLoader(LOADER_ID_GROUP_CONTACTS, null, this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Arguments are read here, before onCreate and onCreateView, because both already branch
        // on mCurrentScreen. Without arguments the screen stays null and SIM mode stays at its
        // default of true.
        super.onAttach(activity);

        LocalBroadcastManager.getInstance(VykeApplication.getApplication()).registerReceiver(
                mZalteriaNewContactReceiver, new IntentFilter("com.belbelio._new_contact"));

        Bundle args = getArguments();
        if (args != null) {
            mCurrentScreen = (CONTACT_SCREEN) args.getSerializable(INTENT_SCREEN);
            groupId = args.getLong(GROUPID, -1);
            mIsSimContact = args.getBoolean(INTENT_IS_SIM_CONTACT, true);
        }
    }

    /**
     * Kept as a single instance so the search watcher's removeCallbacks can cancel the pending
     * hide.
     */
    private final Runnable RUNNABLE_TO_HIDE_ALPHA = new Runnable() {
        @Override
        public void run() {
            hideAlphaView();
        }
    };

    /**
     * Places the tapped letter's section at the top of the list, then hides the grid; an unknown
     * letter goes to position 0. hideAlphaView also clears any search through resetSearch.
     */
    @Override
    public void onClickAlpha(String letter) {
        if (mParentAdapter != null) {
            int index = getSectionPosition(letter);
            mZalteriaListView.setSelectionFromTop(index, 0);
            hideAlphaView();
        }
    }

    /**
     * Masks the size bits out of screenLayout and rejects only the small size class, so normal,
     * large, xlarge and undefined sizes all allow the grid.
     */
    private boolean canShowAlphaView() {
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize != Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Bound to the main looper, so every runnable posted here runs on the UI thread whatever
        // thread posts it.
        mHandler = new Handler(Looper.getMainLooper());
        // Paired with the unregister call in onDestroy, so the callback stays active across pause
        // and resume and relies on mIsViewPaused to defer work.
        ZalteriaSDK.getContactsManager().registerContactChangedCallback
                (onContactsChangedListener);
        mContactImgLoader = new ContactImgLoader(getActivity(), 75) {
        };
        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(getActivity(), "voca");
        cacheParams.setMemCacheSizePercent(.6f); // Set memory cache to 60% of app heap
        mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        // On small screens the grid is marked as already shown, so showAlpha never reveals it.
        if (!canShowAlphaView()) {
            mIsAlphaShown = true;
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's layout params are not applied; this is
        // the reason for the lint suppression above.
        View baseview = inflater.inflate(R.layout.contacts_screen, null);
        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) baseview.findViewById(R.id.swiperefresh);
        mInviteBanner = (LinearLayout) baseview.findViewById(R.id.home_invite_banner);
        // The invite banner shows only on the free and all screens, the same cases that
        // onViewCreated fills it for.
        if ((mCurrentScreen == CONTACT_SCREEN.FREE) || (mCurrentScreen == CONTACT_SCREEN.ALL)) {
            mInviteBanner.setVisibility(View.VISIBLE);
        } else {
            mInviteBanner.setVisibility(View.GONE);
        }
        mSearchView = (ZalteriaEditText) baseview.findViewById(R.id.search_edittext);
        mAlphaGridView = (ZalteriaAlphaGridView) baseview.findViewById(R.id.alpha_grid);
        mAlphaGridView.setOnItemClickListener(this);
        mAlphaLayout = (LinearLayout) baseview.findViewById(R.id.alpha_layout);
        mAlphaLayout.setVisibility(View.GONE);
        mCancelButton = (ZalteriaButton) baseview.findViewById(R.id.btn_cancel);
        mSearchLayout = (LinearLayout) baseview.findViewById(R.id.searchView);
        mZalteriaListView = (ZalteriaListView) baseview.findViewById(R.id.contact_screen_list);
        
        // Only the contact list can start a pull-to-refresh.
        mSwipeRefreshLayout.setSwipeableChildren(R.id.contact_screen_list);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull asks the contacts manager to sync, and the spinner then stops after a
                // fixed 3000 ms instead of waiting for the sync. The adapter is only redrawn here;
                // any reload of the rows goes through the contact-change path.
                ZalteriaSDK.getContactsManager().forceSyncContact();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                            if(mContactAdapter != null) {
                                mContactAdapter.notifyDataSetChanged();
                            }
                    }
                }, 3000);
            }
        });
        // Left swipe reveals the row actions; the offset set below limits how far a row slides.
        mZalteriaListView.setSwipeMode(ZalteriaListView.SWIPE_MODE_LEFT);
        mZalteriaListView.setSwipeActionLeft(ZalteriaListView.SWIPE_ACTION_REVEAL);

        // The offset leaves the delete-button width uncovered. In dual pane the list is narrower
        // than the device, so the width is measured after layout through post; otherwise the
        // device width is used. For example, 360 dp at density 2 is 720 px, and with a 96 px
        // button the offset is 624.
        if (mActivity instanceof MainMenuItemsActivity) {
            if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                baseview.post(() -> mZalteriaListView.setOffsetLeft(baseview.getMeasuredWidth()
                        - Utility.getResource().getDimension(R.dimen.list_item_delete_btn_width)));
            } else {
                mZalteriaListView.setOffsetLeft(Utility.convertDpToPixel(Utility.getDeviceWidthInDp())
                        - Utility.getResource().getDimension(R.dimen.list_item_delete_btn_width));
            }
        } else {
            mZalteriaListView.setOffsetLeft(Utility.convertDpToPixel(
                    Utility.getDeviceWidthInDp())
                    - Utility.getResource().getDimension(R.dimen.list_item_delete_btn_width));
        }
        mZalteriaListView.setAnimationTime(200);
        // Reports touch scrolling and flinging to the adapter as moving, and idle as stopped. This
        // relies on onViewCreated having already created mContactAdapter.
        mZalteriaListView.setScrollStateListener(new ZalteriaListView.OnScrollStateListener() {

            @Override
            public void scrollStateTouchScroll() {
                mContactAdapter.listMoving();
            }

            @Override
            public void scrollStateIdle() {
                mContactAdapter.listMovingStoped();
            }

            @Override
            public void scrollStateFling() {
                mContactAdapter.listMoving();
            }
        });
        mDictionaryIndexList = (FastSearchListView) baseview.findViewById(R.id.list_dictionary);

        /* this area contains credit banner view initialization */
        mCreditBannerView = (RelativeLayout) baseview.findViewById(R.id.creditBannerView);
        // The banner container stays visible, but its credit view starts hidden until
        // startCreditLowAnimation reveals it.
        mCreditBannerView.setVisibility(View.VISIBLE);
        mCreditView = (LinearLayout) baseview.findViewById(R.id.home_credit_view);
        mCreditView.setVisibility(View.GONE);

        mCreditAddBtn = (ZalteriaButton) baseview.findViewById(R.id.btnAdd);
        mCreditAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreditFragment();
            }
        });
        mGrayedOutView = baseview.findViewById(R.id.list_gray);
        return baseview;
    }

    /**
     * Returns true only on the call that has just revealed the grid. With fewer than 30 rows the
     * grid is never shown and is marked as shown. The first load with 30 or more rows shows it and
     * schedules the hide. Later loads hide it. For example, counts of 50 and then 50 return true
     * and then false.
     */
    private boolean showAlpha(int count) {
        if (count < 30) {
            mIsAlphaShown = true;
            return false;
        } else {
            if (!mIsAlphaShown) {
                mIsAlphaShown = true;
                mAlphaLayout.setVisibility(View.VISIBLE);
                mHandler.postDelayed(RUNNABLE_TO_HIDE_ALPHA, HIDE_APLHA_PROTECTION_TIME);
                return true;
            } else {
                mAlphaLayout.setVisibility(View.GONE);
                return false;
            }
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        if (mCurrentScreen == CONTACT_SCREEN.FREE || mCurrentScreen == CONTACT_SCREEN.ALL) {
            // Fills the banner made visible in onCreateView; in dual pane the invite text is set
            // to 16 sp.
            ZalteriaUIUtil.addInviteView(mInviteBanner, this);
            if (mActivity instanceof MainMenuItemsActivity) {
                if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                    AppCompatTextView inviteTextView = (ZalteriaTextView) mInviteBanner.findViewById(R.id.tv_invite_text);
                    if (inviteTextView != null) {
                        inviteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                    }
                }
            }
        }

        // The adapter starts without a cursor and is filled by swapCursor in onLoadFinished. It
        // must exist before any load result arrives, which holds because loaders start later, in
        // onActivityCreated.
        mContactAdapter = new ContactsListAdapter(mActivity, null, true, mCurrentScreen, SubContactFragment.this);

        // The section adapter wraps the contact adapter, so one swapCursor on mContactAdapter
        // feeds both list modes.
        mParentAdapter = new SimpleSectionedListAdapter(mActivity, mContactAdapter);
        // The letter index is built from the sectioned adapter and stays hidden until a load of
        // more than 30 rows shows it.
        mDictionaryIndexList.setAdapter(new DictionaryAdapter(mActivity, 0, mParentAdapter));
        mDictionaryIndexList.setListSeectionListoner(this);
        mDictionaryIndexList.setVisibility(View.GONE);

        contactScreenGrouplayout = v.findViewById(R.id.contact_screen_grouplayout);
        // Must run after onCreateView has found the list, because it sets the list's empty view.
        initViewStub(v);

        // Only screens other than group, free and all, which leaves international, get the invite
        // footer; its text depends on whether the active profile is a SIM profile.
        if ((mCurrentScreen != CONTACT_SCREEN.GROUP)
                && (mCurrentScreen != CONTACT_SCREEN.FREE)
                && (mCurrentScreen != CONTACT_SCREEN.ALL)) {
            LayoutInflater inflate = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerView = inflate.inflate(R.layout.list_invite_more_footer, null, false);
            TextView inviteFooter = (ZalteriaTextView) footerView.findViewById(R.id.footer_invite_to_application);
            boolean isSimProfile = ZalteriaSDK.getProfileManager().getActiveProfile()
                    .isSimProfile();
            if (isSimProfile) {
                inviteFooter.setText(
                        String.format(Utility.getStringResource(R.string.COMMON_Invite_contacts_to_app),
                                Utility.getAppName()));
            } else {
                inviteFooter.setText(Utility.getStringResource(R.string.COMMON_ShareMy_Number));
            }
            mZalteriaListView.addFooterView(footerView);
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInviteMoreDialog();
                }
            });
        }
        // Focus changes are ignored while mCanDoActionOnFocus is false, which setUserVisibleHint
        // keeps for 500 ms. Gaining focus shows cancel and hides both indexes; losing it restores
        // the dictionary only if the last load used sections.
        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ZKLog.d(TAG, "onFocusChange " + hasFocus + " screen " + mCurrentScreen);
                if (!mCanDoActionOnFocus) {
                    ZKLog.d(TAG, "onFocusChange " + hasFocus + " screen " + mCurrentScreen + " should not do any action");
                    return;
                }
                if (hasFocus) {
                    mCancelButton.setVisibility(View.VISIBLE);
                    mDictionaryIndexList.setVisibility(View.GONE);
                    if (mAlphaLayout.getVisibility() == View.VISIBLE) {
                        mAlphaLayout.setVisibility(View.GONE);
                    }
                } else {
                    mCancelButton.setVisibility(View.GONE);
                    if (mNeedToShowDictionary) {
                        mDictionaryIndexList.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence searchString, int start, int before, int count) {
                // When both counts are zero the text did not change, for example setText("") on a
                // box that is already empty, so nothing reloads.
                if (count == 0 && before == 0) {
                    return;
                }
                LoaderManager loaderManager = getLoaderManager();
                int loaderId;
                // Empty text goes back to the screen's own loader. Any other text restarts the
                // search loader, whose onCreateLoader reads the box's current text, so each
                // keystroke replaces the previous search; the pending grid hide is also cancelled
                // and the grid hidden.
                if (TextUtils.isEmpty(searchString)) {
                    loaderId = (mCurrentScreen == CONTACT_SCREEN.ALL) ? LOADER_ID_ALL_CONTACTS
                            : (mCurrentScreen == CONTACT_SCREEN.FREE) ? LOADER_ID_FREE_CONTACTS
                            : (mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL)
                            ? LOADER_ID_INTERNATIONAL_CONTACTS
                            : (mCurrentScreen == CONTACT_SCREEN.GROUP) ? LOADER_ID_GROUP_CONTACTS : 0;
                    mGrayedOutView.setVisibility(View.GONE);
                } else {
                    mGrayedOutView.setVisibility(View.GONE);
                    mHandler.removeCallbacks(RUNNABLE_TO_HIDE_ALPHA);
                    mAlphaLayout.setVisibility(View.GONE);
                    loaderId = LOADER_ID_SEARCH_CONTACTS;
                }
                loaderManager.restartLoader(loaderId, null, SubContactFragment.this);
            }
        });

        // Keeps the soft keyboard hidden when this window takes focus.
        mActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Group screens have no search bar, and the group actions row is kept invisible.
        if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
            mSearchLayout.setVisibility(View.GONE);
            contactScreenGrouplayout.setVisibility(View.INVISIBLE);

            LinearLayout groupChatLayout = (LinearLayout) v.findViewById(R.id.contact_screen_groupchat);
            groupChatLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            LinearLayout conferenceCallLayout = (LinearLayout) v.findViewById(R.id.contact_screen_conferencecall);
            conferenceCallLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

        }

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mZalteriaListView == null)
                    return;
                if (mSearchView != null) {
                    mSearchView.setText("");
                }
                mCancelButton.setVisibility(View.GONE);

                hideKeyBoard();
                if (mViewStubText != null) {
                    if (mViewStubText.getVisibility() == View.VISIBLE) {
                        mViewStubText.setVisibility(View.GONE);
                    }
                }

                if (mContactCursor != null && !mContactCursor.isClosed() && mContactCursor.getCount() > 30 && mParentAdapter != null) {
                    if (mDictionaryIndexList != null) {
                        mDictionaryIndexList.setVisibility(View.VISIBLE);
                    }
                    mZalteriaListView.setAdapter(mParentAdapter);
                } else {
                    if (mDictionaryIndexList != null) {
                        mDictionaryIndexList.setVisibility(View.GONE);
                    }
                    if (mContactAdapter != null) {
                        mZalteriaListView.setAdapter(mContactAdapter);
                    }
                }
                mZalteriaListView.setVisibility(View.VISIBLE);
                mZalteriaListView.requestFocus();
                if (mGrayedOutView != null) {
                    mGrayedOutView.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Inflates the empty-state stub. A ViewStub can be inflated only once, so this must run once
     * per created view. The message text starts hidden, and onLoadFinished hides the progress
     * text.
     */
    private void initViewStub(View v) {
        ViewStub emptyview = (ViewStub) v.findViewById(android.R.id.empty);
        View mInflatedView = emptyview.inflate();
        mViewStubProgress = (TextView) mInflatedView.findViewById(R.id.contact_screen_viewstub_progress);
        mViewStubText = (TextView) mInflatedView.findViewById(R.id.contact_screen_viewstub_text);
        mZalteriaListView.setEmptyView(emptyview);
        mViewStubText.setVisibility(View.GONE);
    }

    /**
     * Opens a chat with the first identifier for which isZalteria() is true. A null contact, a
     * null identifier list, or no such identifier does nothing.
     */
    @Override
    public void sendMessage(ZKContact contact) {
        if (contact == null) {
            return;
        }
        List<ZKIdentifier> identifiers = ZalteriaSDK.getContactsManager()
                .readIdentifiersOfContact(contact);
        if (identifiers == null) {
            return;
        }
        ZKIdentifier zalteriaNumberId = null;
        for (ZKIdentifier identifier : identifiers) {
            if (identifier.isZalteria()) {
                zalteriaNumberId = identifier;
                break;
            }
        }
        if (zalteriaNumberId != null) {
            Utility.moveToMsgScreen(
                    mActivity,
                    contact.getContactId(),
                    contact.getDisplayName(),
                    zalteriaNumberId.getValue());
        }
    }

    /**
     * Uses the same identifier choice as sendMessage, then calls it as a non-PSTN call.
     */
    @Override
    public void makeFreeCalls(ZKContact contact) {
        if (contact == null) {
            return;
        }
        List<ZKIdentifier> identifiers = ZalteriaSDK.getContactsManager()
                .readIdentifiersOfContact(contact);
        if (identifiers == null) {
            return;
        }
        ZKIdentifier zalteriaNumberId = null;
        for (ZKIdentifier identifier : identifiers) {
            if (identifier.isZalteria()) {
                zalteriaNumberId = identifier;
                break;
            }
        }
        if (zalteriaNumberId != null) {
            makeCall(contact.getDisplayName(), zalteriaNumberId.getValue(), false);
        }
    }

    /**
     * A blocked number is not dialled: the user is asked to unblock it, and on OK the target is
     * stored before the unblock request so blockStatusChanged can place the call. Cancel does
     * nothing. An unblocked number goes straight to the call screen and sets mIsFromCall for the
     * credit refresh in onResume.
     */
    private void makeCall(final String name, final String number, final boolean isPstn) {
        boolean isBlocked = ZalteriaSDK.getIMManager().isPhoneNumberBlocked(number);
        if (isBlocked) {
            DialogUtil.showAlert(getActivity(), Utility.getStringResource(R.string.BLOCK_list_unblock_title),
                    Utility.getStringResource(R.string.BLOCK_contact_action_alert),
                    Utility.getStringResource(R.string.COMMON_ok), () -> {
                        previousActionPhoneNumber = number;
                        previousActionName = name;
                        isPreviousActionPSTN = isPstn;
                        ZalteriaSDK.getIMManager().unblockUserPhoneNumber(number);
                    },
                    Utility.getStringResource(R.string.COMMON_cancel), null);
        } else {
            mIsFromCall = true;
            Utility.moveToCallScreen(mActivity, number, name, isPstn,null);
        }
    }

    /**
     * In dual pane the details open beside the list. Otherwise, or outside MainMenuItemsActivity,
     * the keyboard is hidden and the detail activity, resolved through the session's screen
     * resolver, is started.
     */
    @Override
    public void openDeatilPage(ZKContact mContact) {
        if (mActivity instanceof MainMenuItemsActivity) {
            if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                ((MainMenuItemsActivity) mActivity).showContactDetailsInDetailPane(mContact, true);
            } else {
                hideKeyBoard();
                Intent intent = new Intent(mActivity, Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_CONTACT_DETAIL_ACTIVITY));
                intent.putExtras(ContactDetailFragment.getBundle(mContact.getContactId()));
                startActivity(intent);
            }
        } else {
            hideKeyBoard();
            Intent intent = new Intent(mActivity, Session.getInstance().getScreenResolver().getScreen(DefaultScreenResolver.ID_CONTACT_DETAIL_ACTIVITY));
            intent.putExtras(ContactDetailFragment.getBundle(mContact.getContactId()));
            startActivity(intent);
        }
    }

    /**
     * HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED open. This needs
     * mSearchView, so it works only after onCreateView.
     */
    private void hideKeyBoard() {
        if (mActivity == null) return;
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Loaders start here, after onViewCreated has built the adapters that onLoadFinished fills.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only copies fragment state into the static loader. The search text is captured at creation,
     * so later typing needs another restart, and unknown ids return null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (DBG)
            ZVLog.d(TAG, "To create loader for type id: "+id+" view: " + mCurrentScreen);
        switch (id) {
            case LOADER_ID_ALL_CONTACTS:
                return new ContactCursorLoader(LOADER_ID_ALL_CONTACTS, mActivity, mIsSimContact);
            case LOADER_ID_FREE_CONTACTS:
                return new ContactCursorLoader(LOADER_ID_FREE_CONTACTS, mActivity, mIsSimContact);
            case LOADER_ID_INTERNATIONAL_CONTACTS:
                return new ContactCursorLoader(LOADER_ID_INTERNATIONAL_CONTACTS, mActivity, mIsSimContact);
            case LOADER_ID_GROUP_CONTACTS:
                return new ContactCursorLoader(LOADER_ID_GROUP_CONTACTS, groupId, mActivity);
            case LOADER_ID_SEARCH_CONTACTS:
                String searchText = mSearchView.getText().toString();
                return new ContactCursorLoader(
                        LOADER_ID_SEARCH_CONTACTS, searchText, mActivity, mCurrentScreen, mIsSimContact);

            default:
                break;
        }
        return null;
    }

    /**
     * Only the group screen has an options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
            inflater.inflate(R.menu.menu_contact_detail, menu);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ZalteriaSDK.getContactsManager().unregisterContactChangedCallback(
                onContactsChangedListener);
    }

    /**
     * Removes both local receivers; the new-contact receiver is removed from the same
     * application-level manager it was registered with.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(VykeApplication.getApplication()).unregisterReceiver(mZalteriaNewContactReceiver);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (DBG) {
            ZVLog.d(TAG, "onLoadFinished - view: " + mCurrentScreen);
        }
        // Nothing is shown until both the list and the empty-state text exist.
        if (mZalteriaListView == null || mViewStubText == null) {
            return;
        }

        if (mViewStubProgress!=null) {
            mViewStubProgress.setVisibility(View.GONE);
        }

        ZKContact contact;
        // For a non-empty result on a non-group screen, every row is walked once to build the
        // sections. The walk leaves the cursor past the last row, and the code below moves it
        // again where it needs to.
        if (data != null && data.getCount() > 0) {
            mViewStubText.setVisibility(View.GONE);
            if (mCurrentScreen != CONTACT_SCREEN.GROUP) {
                mNeedToShowDictionary = false;
                boolean alphaGridNeeded = false;
                mSections = new ArrayList<>();
                data.moveToFirst();
                List<String> sectionList = DictionaryAdapter.getDictionaryIndex();
                String previousSection = "";
                StringBuffer buffer=new StringBuffer();
                // Sections assume the cursor is sorted by name: a new section starts only when the
                // first letter differs from the previous one, and the letter must be in the
                // dictionary index. A name that starts with a non-letter or an unindexed letter
                // only flags '#'. Example: Anna, Alex, 9Lives, Bob give A at 0 and B at 3, with
                // '#' at 0 put in front.
                while (!data.isAfterLast()) {

                    // International rows use their own reader; every other screen uses the
                    // standard contact reader.
                    if (mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL) {
                        contact = InnerAPI.getContactsManager().readIntlContactFromCursor(
                                data);
                    } else {
                        contact = ZalteriaSDK.getContactsManager().readContactFromCursor(
                                data);
                    }

                    if (contact != null) {
                        String displayName = contact.getDisplayName();
                        if (!TextUtils.isEmpty(displayName)) {
                            Character thisChar = displayName.charAt(0);
                            if (Character.isLetter(thisChar)) {
                                {
                                    String currentSection = String.valueOf(thisChar).toUpperCase();
                                    if (sectionList.contains(currentSection)) {
                                        if (currentSection != null && !currentSection.equalsIgnoreCase(previousSection)) {
                                            mSections.add(new SimpleSectionedListAdapter.Section(data.getPosition(), currentSection));
                                            buffer.append(currentSection);
                                            previousSection = currentSection;
                                        }
                                    } else {
                                        alphaGridNeeded = true;
                                    }
                                }
                            } else {
                                alphaGridNeeded = true;
                            }
                        }
                    }
                    data.moveToNext();
                }
                // '#' goes at the front of the section list, at position 0, but at the end of the
                // grid letters, so the grid reads "AB#" in the example above.
                if (alphaGridNeeded) {
                    buffer.append("#");
                    mSections.add(0, new SimpleSectionedListAdapter.Section(0, "#"));
                }

                mAlphaGridView.setItems(buffer.toString());
                // Must run before the dictionary is shown: if the grid has just been revealed, the
                // index stays hidden until hideAlphaView restores it.
                boolean showAlpha = showAlpha(data.getCount());
                // Only more than 30 rows use sections; exactly 30 gets the plain adapter, even
                // though showAlpha may reveal the grid at 30.
                if (data.getCount() > 30 && mParentAdapter != null) {
                    SimpleSectionedListAdapter.Section[] dummy = new SimpleSectionedListAdapter.Section[mSections.size()];
                    dummy = mSections.toArray(dummy);
                    if (dummy != null) {
                        mParentAdapter.setSections(dummy);
                        mZalteriaListView.setAdapter(mParentAdapter);
                        if (mDictionaryIndexList != null) {
                            mNeedToShowDictionary = true;
                            if (!showAlpha) {
                                mDictionaryIndexList.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (mContactAdapter != null) {
                            mZalteriaListView.setAdapter(mContactAdapter);
                        } else {
                            return;
                        }
                    }
                } else {
                    if (mContactAdapter != null) {
                        mZalteriaListView.setAdapter(mContactAdapter);
                    } else {
                        return;
                    }
                    if (mDictionaryIndexList != null) {
                        mDictionaryIndexList.setVisibility(View.GONE);
                    }
                }
                // Kept for the cancel button's adapter choice.
                mContactCursor = data;
            }
        }else{
            // An empty or null result hides the letter index on every screen, and also hides the
            // group actions row on group screens.
            if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
                if (contactScreenGrouplayout != null) {
                    contactScreenGrouplayout.setVisibility(View.INVISIBLE);
                }
            }
            if (mDictionaryIndexList != null) {
                mDictionaryIndexList.setVisibility(View.GONE);
            }
        }

        // On group screens the add-contacts hint is made visible after every load, whatever the
        // row count.
        if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
            mViewStubText.setText(Utility.getStringResource(R.string.CONTACTS_add_contacts_to_list));
            mViewStubText.setVisibility(View.VISIBLE);
        }

        // A search load always sets the no-results text visible, whatever the row count.
        if (loader.getId() == LOADER_ID_SEARCH_CONTACTS) {
            mViewStubText.setVisibility(View.VISIBLE);
            mViewStubText.setText(Utility.getStringResource(R.string.CONTACTS_search_no_results));
        }
        if (mContactAdapter != null) {
            // The new cursor reaches the adapter in every case, whether null, empty or a group
            // result, since the group screen skipped the section work above.
            mContactAdapter.swapCursor(data);
            if (mActivity instanceof MainMenuItemsActivity) {
                if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                    // In dual pane the first row is read now, and after a post to the main handler
                    // it is opened in the detail pane; the id returned marks that row as selected
                    // in the adapter.
                    if (data!=null && data.moveToFirst()) {
                        final ZKContact firstContact;
                        if (mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL) {
                            firstContact = InnerAPI.getContactsManager().readIntlContactFromCursor(
                                    data);
                        } else {
                            firstContact = ZalteriaSDK.getContactsManager().readContactFromCursor(
                                    data);
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (firstContact != null) {
                                    long id = ((MainMenuItemsActivity) mActivity)
                                            .showContactDetailsInDetailPane(firstContact, false);
                                    mContactAdapter.setLastSelectedContactId(id);
                                }
                            }
                        });
                    }
                }
            }
        }

        if (DBG) {
            ZVLog.d(TAG, "onLoadFinished - done.");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ZVLog.d(TAG, "onLoaderReset - view: " + mCurrentScreen);
        // Drops the adapter's cursor, since the loader releases the one it delivered when it
        // resets.
        mContactAdapter.swapCursor(null);
    }

    /**
     * Compares titles ignoring case and returns the stored position of the first match; with no
     * sections or no match it returns 0, the top of the list.
     */
    public int getSectionPosition(String character) {
        if (mSections == null) {
            return 0;
        } else {
            for (int i = 0; i < mSections.size(); i++) {
                SimpleSectionedListAdapter.Section section = mSections.get(i);
                if (section.getTitle().equalsIgnoreCase(character)) {
                    return section.getSectionPosition();
                }
            }
        }
        return 0;
    }

    /**
     * Callback from the letter index; it jumps straight to the row, without the top offset that
     * onClickAlpha uses.
     */
    @Override
    public void onMove(int position) {
        mZalteriaListView.setSelection(position);
    }

    @Override
    public void closeOpenedItem() {
        mZalteriaListView.closeOpenedItems();
    }

    /**
     * Lets the adapter ask whether any row is currently swiped open.
     */
    @Override
    public boolean hasOpenedItem() {
        return mZalteriaListView.isAnyOpen();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home returns false so the activity handles it; every other item is reported as handled,
        // with no action taken.
        if (itemId == android.R.id.home) {
            return false;
        } else {
            item.getOrder();
            return true;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // While paused, contact changes only set a flag, and the block listener is removed so no
        // deferred call starts.
        mIsViewPaused = true;
        if (DBG) {
            ZVLog.d(TAG, "onPause: " + mCurrentScreen);
        }
        ZalteriaSDK.getIMManager().unregisterBlockStateListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DBG) {
            ZVLog.d(TAG, "onResume: " + mCurrentScreen);
        }
        mIsViewPaused = false;
        // The credit view is hidden on each resume, and setUserCredit shows it again when needed.
        mCreditView.setVisibility(View.GONE);
        // After returning from a call, non-group screens refresh the credit: they fetch it again
        // when the session says it changed, and otherwise reuse the cached balance and currency.
        if (mIsFromCall) {
            if (mCurrentScreen != CONTACT_SCREEN.GROUP) {
                mIsFromCall = false;
                if (Session.getInstance().isUserCreditChanged()) {
                    Utility.getUserCreditInfo();
                } else {
                    setUserCredit(Session.getInstance().userCreditBalance,
                            Session.getInstance().userCreditCurrencyCode);
                }
            }
        }

        // At most one reload per resume: a pending group update or a deferred contact change calls
        // resetData; failing those, the free screen in non-SIM mode reloads every time.
        boolean refreshed = false;
        if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
            if (needToUpdateForGroup) {
                needToUpdateForGroup = false;
                refreshed = true;
            }
        }

        if (mHasContactsChangedEvent) {
            refreshed = true;
            mHasContactsChangedEvent = false;
        }

        if (refreshed) {
            resetData();
        } else {
            if (!mIsSimContact) {
                //refresh list if not in sim contact mode and free contacts are selected.
                if (mCurrentScreen == CONTACT_SCREEN.FREE) {
                    resetData();
                }
            }
        }
        // Registered last and removed in onPause, so an unblock can place a call only while
        // resumed.
        ZalteriaSDK.getIMManager().registerBlockStateListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DBG)
            ZVLog.d(TAG, "onStart - view: " + mCurrentScreen);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DBG)
            ZVLog.d(TAG, "onStop: " + mCurrentScreen);
    }

    @Override
    public void setUserCredit(final float creditValue, final String currencyCode) {
        if (mActivity!=null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (creditValue > 2.0f) {
                        return;
                    }
                    if (TextUtils.isEmpty(currencyCode)) {
                        return;
                    }
                    // Runs before the animation, which then reads the banner text and amount from
                    // the session.
                    Utility.getMessageForCreditBanner(creditValue, currencyCode);
                    startCreditLowAnimation();
                }
            });

        }
    }

    /**
     * Fills the banner from the session values, reveals the credit view, sets the dictionary
     * index's top margin to 125 dp (250 px at density 2), then slides the banner in.
     */
    private void startCreditLowAnimation() {
        String creditValue = Session.getInstance().finalValue;
        String creditMessage = Session.getInstance().message;
        ZalteriaTextView tvAvailableCredit = (ZalteriaTextView) mCreditBannerView.findViewById(R.id.tvAvailableAmount),
                tvCreditMessage = (ZalteriaTextView) mCreditBannerView.findViewById(R.id.credit_message);
        tvAvailableCredit.setText(creditValue);
        tvCreditMessage.setText(creditMessage);

        mCreditView.setVisibility(View.VISIBLE); //kept base layout as visible
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mDictionaryIndexList.getLayoutParams();
        layoutParams.topMargin= (int) Utility.convertDpToPixel(125);
        mDictionaryIndexList.setLayoutParams(layoutParams);
        Utility.slideToBottom(mCreditBannerView);
    }

    @Override
    public void unblockedAllNumbers() {
    }

    @Override
    public void blockStatusChanged(String number, boolean isBlocked) {
        // Only an unblock of the number stored by makeCall places the call, compared ignoring
        // case. Clearing the stored number makes this happen once, and with nothing pending the
        // stored value is null, so equalsIgnoreCase returns false.
        if (isBlocked) {
            //do nothing
        } else {
            if (number.equalsIgnoreCase(previousActionPhoneNumber)) {
                mIsFromCall = true;
                Utility.moveToCallScreen(mActivity, previousActionPhoneNumber, previousActionName, isPreviousActionPSTN,null);
                previousActionPhoneNumber = null;
            }
        }
    }

    private void startCreditFragment() {
        startActivity(MainMenuItemsActivity.getMainMenuItemIntent(getActivity(), DefaultScreenResolver.ID_NEW_CREDITS, Utility.getStringResource(R.string.CREDIT_Title)));
    }

    /**
     * Leaves out the SIM flag, so onAttach falls back to SIM mode.
     */
    public static Bundle getBundle(String title, CONTACT_SCREEN screen, long groupId) {
        Bundle b = new Bundle();
        b.putString(INTENT_TITLE, title);
        b.putLong(GROUPID, groupId);
        b.putSerializable(INTENT_SCREEN, screen);
        return b;
    }

    /**
     * on contacts changed , refresh screen data
     */
    private void doWhenContactsChanged() {
        // All reads and writes of the paused flag and the loader calls happen on the UI thread.
        // While paused, any number of events only sets the flag, and onResume reloads once.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (DBG)
                    ZVLog.d(TAG, "To refresh data since receive contact changed event. Current view: "
                            + mCurrentScreen);
                if (mIsViewPaused) {
                    mHasContactsChangedEvent = true;
                } else {
                    resetData();
                }
            }
        });
    }

    /**
     * reset all data
     */
    private void resetData() {
        if (DBG) {
            ZVLog.d(TAG, "To reset data for: " + mCurrentScreen);
        }
        if (mCurrentScreen == CONTACT_SCREEN.ALL) {
            getLoaderManager().restartLoader(LOADER_ID_ALL_CONTACTS, null, this);
        } else if (mCurrentScreen == CONTACT_SCREEN.FREE) {
            getLoaderManager().restartLoader(LOADER_ID_FREE_CONTACTS, null, this);
        } else if (mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL) {
            getLoaderManager().restartLoader(LOADER_ID_INTERNATIONAL_CONTACTS, null, this);
        } else if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
            getLoaderManager().restartLoader(LOADER_ID_GROUP_CONTACTS, null, this);
        }
    }

    /**
     * Reloads the group list, restarting the loader when it exists and creating it otherwise.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoaderManager loaderManager = getLoaderManager();
            Loader<Object> loader = loaderManager.getLoader(LOADER_ID_GROUP_CONTACTS);
            if (null != loader) {
                loaderManager.restartLoader(LOADER_ID_GROUP_CONTACTS, null, SubContactFragment.this);
            } else {
                loaderManager.initLoader(LOADER_ID_GROUP_CONTACTS, null, SubContactFragment.this);
            }
        }
    };
    /**
     * Set by onLoadFinished when the sectioned adapter was used; focus loss and hideAlphaView show
     * the index only when this is true.
     */
    private boolean mNeedToShowDictionary;
    /**
     * Defaults to true and is replaced from the arguments in onAttach; false switches the free
     * screen's queries to profile contacts.
     */
    private boolean mIsSimContact = true;

    /**
     * Adapter callback that forces a reload of the current screen.
     */
    @Override
    public void updateList() {
        resetData();
    }

    public void resetSearch() {
        // Returns early when detached, being removed, or before the views exist. Clearing the text
        // goes through the watcher, which restarts the screen's loader if the box held text.
        if (getActivity() == null || !isAdded() || isRemoving()
                || mCancelButton == null || mSearchView == null || mGrayedOutView == null) {
            return;
        }
        hideKeyBoard();
        mSearchView.setText("");
        mZalteriaListView.requestFocus();
        mGrayedOutView.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);
    }

    /**
     * Run by the timer and by letter taps; it also clears any search through resetSearch.
     */
    private void hideAlphaView() {
        mAlphaLayout.setVisibility(View.GONE);
        if (mNeedToShowDictionary) {
            mDictionaryIndexList.setVisibility(View.VISIBLE);
            mGrayedOutView.setVisibility(View.GONE);
        }
        resetSearch();
    }

    /**
     * Turned off for 500 ms by setUserVisibleHint, so that focus changes during a page switch do
     * not toggle the search UI.
     */
    private boolean mCanDoActionOnFocus = true;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        ZKLog.d(TAG, "setUserVisibleHint " + isVisibleToUser + " screen " + mCurrentScreen);
        // When the page becomes visible, focus handling pauses for 500 ms, then focus moves to the
        // list and the search box loses it; this does nothing when the list view does not exist
        // yet.
        if (isVisibleToUser) {
            mCanDoActionOnFocus = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mZalteriaListView == null || mZalteriaListView == null) {
                        return;
                    }
                    mCanDoActionOnFocus = true;
                    mZalteriaListView.requestFocus();
                    mSearchView.clearFocus();
                }
            }, 500);
        }
    }

    /**
     * Does nothing without an activity; otherwise shows the share dialog, tagged with its class
     * name.
     */
    public void showInviteMoreDialog() {
        if (mActivity==null){
            return;
        }
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        (new ShareContactDialogFragment()).show(fragmentManager,
                ShareContactDialogFragment.class.getName());
    }
}
