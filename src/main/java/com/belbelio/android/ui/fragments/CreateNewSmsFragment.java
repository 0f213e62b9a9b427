/*
 * Shows a selectable contact list for writing a new message. The list is loaded through a
 * LoaderManager cursor loader and narrowed as search text arrives by local broadcast. The screen
 * mode from the arguments (ALL or FREE) chooses between the full contact query and the
 * same-reseller query, both for the plain list and for a name search. Adapter selections are
 * announced by local broadcast and re-checked against CreateMsgView, and getParticipants merges
 * them with numbers typed in the hosting activity. The receiver is registered in onStart and
 * unregistered in onStop, so search and refresh broadcasts reach the list only while the fragment
 * is started.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.ui.adapter.CreateNewMsgListAdapter;
import com.belbelio.android.ui.view.CreateMsgView;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.util.cache.ImageCache;
import com.belbelio.android.widget.ZalteriaButton;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKContactsManager;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;

/**
 * Contact selection screen for creating a new message.
 */
public class CreateNewSmsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        CreateMsgView.ViewActionListener {

    /**
     * Screen mode read from the arguments: ALL queries every contact, while FREE restricts both
     * queries to same-reseller contacts and is also passed to the adapter as a flag.
     */
    public enum SCREEN {
        ALL, FREE
    }

    public static final String INTENT_TITLE = "title";
    public static final String INTENT_DATA_IS_SHARE_MY_NUMBER = "intent_data_is_share_my_number";
    public static final String INTENT_DATA_SCREEN = "intent_data_screen";
    /**
     * EditTextListener listens for this action and the next two; the ADD and REMOVE_LIST_ITEM
     * actions below are broadcast by this fragment when the adapter's selection changes.
     */
    public static final String INTENT_ACTION_REFRESH_LIST = "INTENT_ACTION_REFRESH_LIST";
    public static final String INTENT_ACTION_REMOVE_CONTACT = "intent_action_remove_contact";
    public static final String INTENT_ACTION_SEARCH_STRING = "intent_action_search_string";
    public static final String INTENT_ACTION_REMOVE_LIST_ITEM = "intent_action_remove_list_item";
    public static final String INTENT_ACTION_ADD_LIST_ITEM = "intent_action_add_list_item";
    private static final String TAG = CreateNewSmsFragment.class.getName();
    /**
     * These loader ids also tell ZalteriaCursorLoader which query to run, so switching ids on
     * search changes the query.
     */
    private static final int LOAD_SMS_CONTACT = 1;
    private static final int LOAD_SMS_SEARCH_CONTACT = 2;
    private ListView mContactList;
    /**
     * Starts empty so the first load is unfiltered; each search broadcast replaces it, and the
     * next loader built by onCreateLoader captures it.
     */
    private String mSearchString = "";
    private CreateNewMsgListAdapter mAdapter;
    private ContactImgLoader mContactImgLoader;
    private ZalteriaButton mAddMore;
    private CreateMsgView mCreateMsgView;
    private boolean mIsShareMyNumber = false;
    /**
     * Set only for the initial load, so the progress dialog shown in onActivityCreated is
     * dismissed once on the first finished load and is not touched by later search reloads.
     */
    private boolean mISLoading = false;
    private OnActionListener mOnActionListener;
    private ZKChat mZkChat;
    private EditTextListener mEditTextListener;
    private SCREEN mCurrentScreen;

    /**
     * Builds the arguments that onAttach reads back; onAttach does not read the title key.
     */
    public static Bundle getCreateNewSMSBundle(String title, boolean isShareMyNumber, SCREEN screen) {

        Bundle bundle = new Bundle();
        bundle.putBoolean(INTENT_DATA_IS_SHARE_MY_NUMBER, isShareMyNumber);
        bundle.putString(INTENT_TITLE, title);
        bundle.putSerializable(INTENT_DATA_SCREEN, screen);

        return bundle;
    }

    /**
     * Runs the contact query on the loader's background thread. The id, search string and screen
     * are fixed at construction, so a new search needs restartLoader to build a fresh instance
     * through onCreateLoader.
     */
    private static class ZalteriaCursorLoader extends CursorLoader {
        int mId;
        String mSearchString;
        private SCREEN screen;

        public ZalteriaCursorLoader(Context context, int id, String searchString, SCREEN currentScreen) {
            super(context);
            mId = id;
            mSearchString = searchString;
            screen = currentScreen;
        }

        @Override
        public Cursor loadInBackground() {
            // Example: id LOAD_SMS_SEARCH_CONTACT with screen FREE and search "an" goes to the
            // same-reseller query matching "an".
            switch (mId) {
                case LOAD_SMS_CONTACT: {
                    // A null screen, as when no arguments were given, is not ALL, so it falls
                    // through to the same-reseller filter.
                    if (screen == SCREEN.ALL) {
                        return ZalteriaSDK.getContactsManager().queryContacts();
                    }
                    return ZalteriaSDK.getContactsManager().queryContacts(
                            ZKContactsManager.ContactsFilterType.ZKSameReseller);
                }
                case LOAD_SMS_SEARCH_CONTACT: {
                    if (screen == SCREEN.ALL) {
                        return ZalteriaSDK.getContactsManager().queryContactsMatchingName(mSearchString);
                    }
                    return InnerAPI.getContactsManager().querySameResellerContacts(mSearchString);
                }
            }
            // Any other id falls back to the same-reseller contact query.
            return ZalteriaSDK.getContactsManager().queryContacts(ZKContactsManager.ContactsFilterType.ZKSameReseller);
        }
    }

    /**
     * Called after each add or remove; it asks the message view to re-check its enabled state only
     * when zero or one contact is selected, e.g. after the second of two selections is removed.
     */
    private void updateAddButton() {
        int count = mAdapter.getSelctedNoOfParticipants();
        ZVLog.d(TAG, "updateAddButton : " + count);

        if (count <= 1) {
            mCreateMsgView.checkEnable();
        }
    }

    /**
     * Returns false before onCreateView has built the adapter; otherwise it returns whether at
     * least one list contact is selected, and hand-typed numbers are not counted.
     */
    public boolean canEnableSendButton() {
        if (mAdapter == null) {
            return false;
        }

        return mAdapter.getSelctedNoOfParticipants() > 0;
    }

    /**
     * Combines adapter selections with the numbers the host activity reports as entered; both
     * fields are dereferenced, so onAttach and onCreateView must have run first.
     */
    public ArrayList<ZKParticipant> getParticipants() {
        ArrayList<ZKParticipant> participants = mAdapter.getSelectedParticipants();
        if (participants == null) {
            participants = new ArrayList<ZKParticipant>();
        }
        ArrayList<String> selectedEnteredNumber = mOnActionListener.getSelectedEnteredNumber();
        if (selectedEnteredNumber != null && selectedEnteredNumber.size() > 0) {
            for (int i = 0; i < selectedEnteredNumber.size(); i++) {
                String number = selectedEnteredNumber.get(i);
                // Typed numbers have no contact row, so they get contact id -1 and an empty
                // display name.
                ZKParticipant zkParticipant = new ZKParticipant();
                zkParticipant.setContactId(-1L);
                zkParticipant.setDisplayName("");
                zkParticipant.setMobileNumber(number);
                participants.add(zkParticipant);
            }
        }
        return participants;
    }

    public void checkAndClose() {
    }

    public ZKProfile getProfile() {
        return null;
    }

    public boolean isForShare() {
        return mIsShareMyNumber;
    }

    public void moveToListFocus() {
        mContactList.requestFocus();
    }

    /**
     * Relies on the list and adapter built in onCreateView, which runs earlier in the lifecycle.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContactList.setAdapter(mAdapter);

        mContactList.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pauses adapter image work during fling and touch scrolling and resumes it when
                // the list goes idle, so rows that only pass by do not queue loads.
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_FLING:
                        mAdapter.setPauseWork(true);
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mAdapter.setPauseWork(true);
                        break;
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        mAdapter.setPauseWork(false);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Set before the loader starts so onLoadFinished knows to dismiss the dialog shown just
        // after.
        mISLoading = true;
        // initLoader reuses an existing loader with this id, so a new query runs only if none
        // exists yet.
        getLoaderManager().initLoader(LOAD_SMS_CONTACT, null, this);
        ProgressBarUtil.showProgressDialog(mActivity);

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        Bundle args = getArguments();
        // The host must implement OnActionListener, or this cast throws ClassCastException.
        mOnActionListener = (OnActionListener) activity;
        if (args != null) {
            mIsShareMyNumber = args.getBoolean(INTENT_DATA_IS_SHARE_MY_NUMBER, false);
            // Read here, before onCreateView, because both the adapter's FREE flag and the
            // loader's screen come from it.
            mCurrentScreen = (SCREEN) args.getSerializable(INTENT_DATA_SCREEN);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // Download image
        mContactImgLoader = new ContactImgLoader(getActivity(), 75) {

        };
        // The contact image loader gets a cache sized to 60% of the memory share that
        // setMemCacheSizePercent allows, attached through the activity's fragment manager.
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(getActivity(), "voca");
        params.setMemCacheSizePercent(0.60f);
        mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), params);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Captures the current search string and screen; called for initLoader and for each
        // restartLoader.
        return new ZalteriaCursorLoader(mActivity, id, mSearchString, mCurrentScreen);
    }

    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no container layout parameters are applied to the root.
        View mainView = inflater.inflate(R.layout.new_msg_contact_selection_screen, null);

        mContactList = (ListView) mainView.findViewById(R.id.listview_select_contacts);

        LinearLayout mLayout = (LinearLayout) mainView.findViewById(R.id.create_message_view);
        mAddMore = (ZalteriaButton) mainView.findViewById(R.id.add_more_participant);

        mLayout.setVisibility(View.VISIBLE);

        mAddMore.setVisibility(View.GONE);

        mCreateMsgView = new CreateMsgView(this, mainView, mActivity, mZkChat, true, true);

        // The adapter starts with no cursor until onLoadFinished supplies one. Each add or remove
        // is broadcast locally, then updateAddButton re-checks the view.
        mAdapter = new CreateNewMsgListAdapter(mActivity, null, false, new CreateNewMsgListAdapter.OnAdaperItemClicked() {

            public void onItemAdded(String contactDisplayname, String mMobileNumber, long contactId) {
                Intent addItemIntent = new Intent();
                // Receivers of this action must use these exact extra keys, including the spelling
                // diaplayName.
                addItemIntent.putExtra("diaplayName", contactDisplayname);
                addItemIntent.putExtra("number", mMobileNumber);
                addItemIntent.putExtra("contactId", contactId);
                addItemIntent.setAction(INTENT_ACTION_ADD_LIST_ITEM);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(addItemIntent);
                updateAddButton();
            }

            public void onItemRemoved(String mobileNumber, long contactId) {
                Intent removeItemIntent = new Intent();
                removeItemIntent.putExtra("mobileNumber", mobileNumber);
                removeItemIntent.putExtra("contactId", contactId);
                removeItemIntent.setAction(INTENT_ACTION_REMOVE_LIST_ITEM);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(removeItemIntent);
                updateAddButton();
            }
        }, mContactImgLoader, mCurrentScreen == SCREEN.FREE);
        return mainView;
    }

    public void onDestroy() {
        super.onDestroy();

        if (mCreateMsgView != null) {
            mCreateMsgView.onDestroy();
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor before the loader closes it, so the list never reads a closed
        // cursor.
        mAdapter.swapCursor(null);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * A fresh receiver for each start, paired with the unregister in onStop.
     */
    public void onStart() {
        super.onStart();
        mEditTextListener = new EditTextListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_ACTION_REFRESH_LIST);
        filter.addAction(INTENT_ACTION_REMOVE_CONTACT);
        filter.addAction(INTENT_ACTION_SEARCH_STRING);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mEditTextListener, filter);

    }

    public void onStop() {
        super.onStop();
        if (mEditTextListener != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mEditTextListener);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Returns early when the list view was never inflated.
        if (mContactList == null) {
            return;
        }
        if (mISLoading) {
            ProgressBarUtil.dismissProgressDialog();
            mISLoading = false;
        }
        // swapCursor does not close the old cursor, because the loader owns its cursors and closes
        // them.
        mAdapter.swapCursor(data);

    }

    /**
     * Handles the three actions registered in onStart; LocalBroadcastManager delivers them on the
     * main thread.
     */
    public class EditTextListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mActivity == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equalsIgnoreCase(INTENT_ACTION_SEARCH_STRING)) {
                // Stored before the restart so that onCreateLoader picks it up.
                mSearchString = intent.getStringExtra("mSearchString");

                // A null or empty string restarts the plain contact loader; otherwise the search
                // loader runs, e.g. "jo" restarts LOAD_SMS_SEARCH_CONTACT with a new loader that
                // queries "jo".
                if (TextUtils.isEmpty(mSearchString))
                    getLoaderManager().restartLoader(LOAD_SMS_CONTACT, null, CreateNewSmsFragment.this);
                else
                    getLoaderManager().restartLoader(LOAD_SMS_SEARCH_CONTACT, null, CreateNewSmsFragment.this);

            }
            else if (action.equalsIgnoreCase(INTENT_ACTION_REFRESH_LIST)) {
                mAdapter.notifyDataSetChanged();
            }
            else if (action.equalsIgnoreCase(INTENT_ACTION_REMOVE_CONTACT)) {
                // Defaults to -1 when the extra is missing.
                long contactId = intent.getLongExtra("contactId", -1);
                mAdapter.removeSelectedConatct(contactId);
            }
        }
    }

    /**
     * Implemented by the host activity; supplies hand-entered numbers, which getParticipants turns
     * into participants.
     */
    public interface OnActionListener {
        public ArrayList<String> getSelectedEnteredNumber();
    }

    public void updateListOnResume() {

    }
}
