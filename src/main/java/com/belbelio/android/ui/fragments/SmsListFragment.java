/*
 * Shows the active profile's SMS conversations in a swipeable list, filled by a cursor loader
 * whose background query asks the SDK for every SMS of that profile. The loader is started once in
 * onActivityCreated and restarted when the SDK reports a chats-list change, when a chat is
 * deleted, or on resume after a pause. The chats-list callback is registered in onResume and
 * unregistered in onPause, so it only fires between the two. onLoadFinished swaps the cursor into
 * the adapter and toggles the list against the empty view; in dual-pane layouts it also opens the
 * first conversation, or an empty screen, in the detail pane.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.adapter.ConversationListAdapter;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.util.cache.ImageCache;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaListView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

public class SmsListFragment
        extends BaseFragment
        implements ConversationListAdapter.OnAdapterActionListener,
                   LoaderManager.LoaderCallbacks<Cursor>,
                   BaseFragment.OnPermissionRequestCallbackListener {

    private static final String TAG = "SmsListFragment";
    private ConversationListAdapter mListAdapter;
    private ContactImgLoader mContactImgLoader;
    private LinearLayout mEmptyView;
    private ZalteriaListView mListView;
    /**
     * Set in onPause and cleared in onResume, so the loader is restarted only when coming back
     * from a pause, not on the first resume, where initLoader has already started a load.
     */
    private boolean mWasFragmentPaused;
    /**
     * Carries needCleanConversation from chatDeletedByUser into the next dual-pane
     * showChatConversationInDetailPane call; the posted runnable resets it to false, so it affects
     * only that one load.
     */
    private boolean mForceShow = false;
    /**
     * Non-null only between onResume and onPause; a new instance is made on each resume.
     */
    private OnChatListChangeListener mOnChatListChangeListener;
    /**
     * The SDK callback is handed to the UI thread before restarting, because LoaderManager's
     * restartLoader must be called on the main thread.
     */
    private class OnChatListChangeListener implements ZKIMManager.OnChatsListChangedListener {
        @Override
        public void onChatsListChanged() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    restartLoader();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void chatDeletedByUser(long chatRowId, boolean needCleanConversation) {
        // The flag is stored before the reload so the dual-pane branch of onLoadFinished can pass
        // it on for the first conversation.
        mForceShow = needCleanConversation;
        restartLoader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is the only loader id used; restartLoader reuses it, so each restart replaces this
        // loader's load rather than adding a second one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Routes permission results from BaseFragment to onRequestedPermissionsResult below, which
        // handles request code 501.
        setPermissionListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        final int targetWidth = 75;
        // The empty anonymous subclass just instantiates ContactImgLoader with a target width of
        // 75.
        mContactImgLoader = new ContactImgLoader(getActivity(), targetWidth) {
        };

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "voca");
        cacheParams.setMemCacheSizePercent(0.6f); // Set memory cache to 60% of app memory
        // The cache must be attached before the loader is passed to the adapter in onCreateView,
        // which runs after onCreate.
        mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new MessageChatsLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms_list, null);
        mListView = view.findViewById(R.id.sms_call_listView);
        mNetWorkLinerLayout =  view.findViewById(R.id.alternate_view_group);
        mEmptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        // Both start hidden; updateView shows exactly one of them once the first load result
        // arrives.
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);

        //bind clickListener for create new SMS
        ZalteriaButton btn = view.findViewById(R.id.create_new_sms);
        ZalteriaColorButton normal = new ZalteriaColorButton(getActivity(),
                Utility.getColorResource(R.color.green_button_color));
        normal.setBottonRight();
        Utility.setBackground( btn, normal.getDrawable() );
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the contacts check with request code 501 fails, this tap is dropped and the
                // compose screen is not opened; the same code is matched in
                // onRequestedPermissionsResult, which only syncs contacts, so the user must tap
                // again.
                if (!PermissionUtil.hasContactsReadPermission(getActivity(), 501)) {
                    return;
                }
                ZalteriaUIUtil.openCreateSMSView(mActivity, false);
            }
        });

        mListAdapter = new ConversationListAdapter(getActivity(),null, false,this, mContactImgLoader, ConversationListAdapter.Type.SMS);
        mListView.setSwipeMode(ZalteriaListView.SWIPE_MODE_LEFT);
        mListView.setSwipeActionLeft(ZalteriaListView.SWIPE_ACTION_REVEAL);

        // The swipe offset is the available width minus the delete button width, so a left swipe
        // reveals just the button; e.g. 1080 px wide and a 200 px button gives an offset of 880.
        // In dual pane the fragment's own width is only known after layout, hence the post;
        // otherwise the full device width is used.
        if ( mActivity instanceof MainMenuItemsActivity) {
            MainMenuItemsActivity mainMenuItemsActivity = (MainMenuItemsActivity) mActivity;
            if ( mainMenuItemsActivity.isDualPane() ) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setOffsetLeft( view.getMeasuredWidth() -  Utility.getResource().getDimension(R.dimen.list_item_delete_btn_width));
                    }
                });
            } else {
                mListView.setOffsetLeft(Utility.convertDpToPixel(Utility.getDeviceWidthInDp()) - Utility.getResource().getDimension(R.dimen.list_item_delete_btn_width));
            }
        } else {
            mListView.setOffsetLeft(Utility.convertDpToPixel(Utility.getDeviceWidthInDp()) - Utility.getResource().getDimension(R.dimen.list_item_delete_btn_width));
        }

        mListView.setAnimationTime(200L);
        mListView.setAdapter(mListAdapter);

        if ( mActivity instanceof MainMenuItemsActivity) {
            MainMenuItemsActivity mainMenuItemsActivity = (MainMenuItemsActivity) mActivity;
            mListAdapter.setIsDualPane(mainMenuItemsActivity.isDualPane());
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Image loading is paused only while flinging and resumed on idle or touch
                        // scroll, so rows passed over quickly don't queue loads.
                        switch (scrollState) {
                            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                mListAdapter.setPauseWork(false);
                                break;
                            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                                mListAdapter.setPauseWork(false);
                                break;
                            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                                mListAdapter.setPauseWork(true);
                                break;
                        }
                    }
                });

        ImageView emptyIcon = view.findViewById(R.id.empty_sms_icon);
        emptyIcon.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.ic_icon_empty_sms, Utility.getColorResource(R.color.empty_list_icon_color)));
        return view;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so it never reads a cursor the loader is about to close.
        mListAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mOnChatListChangeListener != null) {
            // stop listening for changes to the chats list while paused
            ZalteriaSDK.getIMManager().unregisterChatsListChangedCallback(mOnChatListChangeListener);
            // Nulling marks the callback as unregistered, so a second onPause won't unregister it
            // again.
            mOnChatListChangeListener = null;
        }
        mWasFragmentPaused = true;
    }

    @Override
    public void onRequestedPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 501 is the code used by the compose button's contacts check; once read access is
        // granted, contacts are force-synced.
        if (requestCode == 501) {
            boolean isReadPermission = PermissionUtil.hasContactsReadPermission(getActivity());
            if(isReadPermission){
                ZalteriaSDK.getContactsManager().forceSyncContact();
            }
        }
    }

    @Override
    public void relloadList() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload only after a real pause, since changes made while paused were not reported to
        // this fragment.
        if(mWasFragmentPaused){
            mWasFragmentPaused = false;
            restartLoader();
        }

        mOnChatListChangeListener = new OnChatListChangeListener();
        ZalteriaSDK.getIMManager().registerChatsListChangedCallback(mOnChatListChangeListener);
    }

    private void restartLoader() {
        // Cancels any running load and makes onCreateLoader build a new MessageChatsLoader; the
        // result arrives in onLoadFinished.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Keeps exactly one of the list and the empty view visible.
     */
    private void updateView(boolean isEmpty){
        if (isEmpty) {
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor means no active profile, and it shows the empty view without swapping the
        // adapter.
        if (null != cursor) {
            ZVLog.d(TAG, "" + cursor.getCount());
            if (cursor.getCount() <= 0) {
                updateView(true);
            } else {
                updateView(false);
            }
            mListAdapter.swapCursor(cursor);
            if ( mActivity instanceof MainMenuItemsActivity) {
                // Rows may have moved after the swap, so any row left swiped open is closed.
                mListView.closeOpenedItems();
                MainMenuItemsActivity mainMenuItemsActivity = (MainMenuItemsActivity) mActivity;
                if (mainMenuItemsActivity.isDualPane()) {
                    // moveToFirst positions the cursor on row 0 so readChatFromCursor reads the
                    // newest entry. The detail pane is updated in a posted runnable that runs
                    // after this callback returns, and the id it returns is stored so the adapter
                    // can mark that conversation as selected.
                    if (cursor.moveToFirst()) {
                        final ZKChat chat = ZalteriaSDK.getIMManager().readChatFromCursor(cursor);
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                long firstChatId = ((MainMenuItemsActivity) mActivity).showChatConversationInDetailPane(chat.getId(), true, false, false, mForceShow);
                                mForceShow = false;
                                mListAdapter.setLastSelectedConversationId(firstChatId);
                            }
                        });
                    }

                    // With zero rows moveToFirst fails, so only this branch runs and the detail
                    // pane shows its empty screen instead of a conversation.
                    if (cursor.getCount() == 0) {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mEmptyView.setVisibility(View.VISIBLE);
                                ((MainMenuItemsActivity) mActivity).showEmptyScreenInDetailPane();
                            }
                        });
                    }
                }
            }

            mListAdapter.notifyDataSetChanged();
        } else {
            updateView(true);
        }
    }

    /**
     * Static so the loader holds no reference to the fragment; returning null when there is no
     * active profile is what onLoadFinished treats as an empty list.
     */
    private static class MessageChatsLoader extends CursorLoader {

        public MessageChatsLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            ZKProfile currentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
            if (currentProfile == null) {
                return null;
            }
            return ZalteriaSDK.getProfileManager().getAllSMS(currentProfile.getProfileId());
        }
    }

}
