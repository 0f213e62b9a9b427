/*
 * Shows the active profile's voice mail conversations in a swipeable list backed by a cursor
 * loader. MessageChatsLoader queries the SDK off the main thread. onLoadFinished then switches
 * between the list and the empty view and swaps the cursor into the adapter. In dual-pane layouts
 * it also opens the first chat, or an empty screen, in the detail pane. Loader id 0 starts in
 * onActivityCreated and is restarted after a pause, after a user deletion, or when the adapter
 * asks for a reload. mForceShow carries a deletion's flag to the next detail-pane open and is
 * cleared once used.
 */
package com.belbelio.android.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.adapter.ConversationListAdapter;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.util.cache.ImageCache;
import com.belbelio.android.widget.ZalteriaListView;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;

public class VoiceMailFragment extends BaseFragment implements ConversationListAdapter.OnAdapterActionListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private ZalteriaListView mListView;

    private LinearLayout mEmptyView;

    private ContactImgLoader mContactImgLoader;

    /**
     * Set in onPause so that onResume restarts the loader only after a real pause, not on the
     * first resume.
     */
    private boolean mWasFragmentPaused;

    private ConversationListAdapter mListAdapter;

    /**
     * Set by chatDeletedByUser, passed as the last argument when the next load opens a chat in the
     * detail pane, then reset to false.
     */
    private boolean mForceShow = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is the only loader id this fragment uses; restartLoader reuses it so a new query
        // replaces the old one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the image loader and its cache across configuration changes
        // instead of rebuilding them.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mContactImgLoader = new ContactImgLoader(getActivity(), 75) {};

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),
                "voca");

        cacheParams.setMemCacheSizePercent(0.6f);

        // The cache is registered through the activity's fragment manager, so it is tied to the
        // hosting activity rather than to this fragment's view.
        mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(),
                cacheParams);
    }

    /**
     * Ignores the id and arguments: every request gets the voice mail loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new MessageChatsLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_voice_mail, null);

        mNetWorkLinerLayout = (LinearLayout) view.findViewById(R.id.alternate_view_group);

        mListView = (ZalteriaListView) view.findViewById(R.id.voice_mail_listView);

        mEmptyView = (LinearLayout) view.findViewById(R.id.empty_view);

        // The list starts hidden behind the empty view until the first load decides which one to
        // show.
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);

        // Created with a null cursor; rows appear only once onLoadFinished swaps a cursor in.
        mListAdapter = new ConversationListAdapter(getActivity(), null, false, this,
                mContactImgLoader, ConversationListAdapter.Type.VoiceMail);

        mListView.setSwipeMode(ZalteriaListView.SWIPE_MODE_LEFT);
        mListView.setSwipeActionLeft(ZalteriaListView.SWIPE_ACTION_REVEAL);

        // The offset leaves only the delete button's width uncovered when a row is swiped left.
        // For example, a width of 1080 px and a 200 px button give an offset of 880 px.
        if (mActivity instanceof MainMenuItemsActivity) {
            if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                // In dual pane the list is narrower than the device, and its width is only known
                // after layout. The runnable is therefore posted and reads the measured width at
                // that point.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setOffsetLeft(view.getMeasuredWidth() - Utility.getResource().getDimension(R.dimen.list_item_delete_btn_width));
                    }
                });
            } else {
                mListView.setOffsetLeft(Utility.convertDpToPixel(Utility.getDeviceWidthInDp())
                        - Utility.getResource().getDimension(R.dimen.list_item_delete_btn_width));
            }
        } else {
            mListView.setOffsetLeft(Utility.convertDpToPixel(Utility.getDeviceWidthInDp())
                    - Utility.getResource().getDimension(R.dimen.list_item_delete_btn_width));
        }
        mListView.setAnimationTime(200);
        mListView.setAdapter(mListAdapter);

        if (mActivity instanceof MainMenuItemsActivity) {
            boolean isTwoPane = ((MainMenuItemsActivity) mActivity).isDualPane();
            mListAdapter.setIsDualPane(isTwoPane);
        }

        // Only a fling pauses the adapter's work; idle and touch scrolling both let it continue.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        mListAdapter.setPauseWork(false);
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        mListAdapter.setPauseWork(false);
                        break;
                    case SCROLL_STATE_FLING:
                        mListAdapter.setPauseWork(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

            }

        });

        return view;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it holds nothing the loader is about to release.
        mListAdapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        mWasFragmentPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWasFragmentPaused) {
            mWasFragmentPaused = false;
            restartLoader();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The flag is stored before the restart so that the chat opened by the resulting load sees it.
     */
    @Override
    public void chatDeletedByUser(long chatId, boolean needCleanConversation) {
        mForceShow = needCleanConversation;

        restartLoader();
    }

    private void restartLoader() {
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Keeps exactly one of the list and the empty view visible.
     */
    private void updateView(boolean empty) {
        if (empty) {
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void relloadList() {
        restartLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (null != data) {
            if (data.getCount() <= 0) {
                updateView(true);
            } else {
                updateView(false);
            }

            mListAdapter.swapCursor(data);

            if (mActivity instanceof MainMenuItemsActivity) {
                boolean isTwoPane = ((MainMenuItemsActivity) mActivity).isDualPane();
                if (isTwoPane) {
                    // moveToFirst fails on an empty cursor, so this branch and the count-zero
                    // branch below never both run.
                    if (data.moveToFirst()) {
                        final ZKChat chat = ZalteriaSDK.getIMManager().readChatFromCursor(data);
                        // Opening the chat is deferred to a later main-loop message, after this
                        // callback returns. The chat id the activity returns is then marked as the
                        // adapter's selected conversation.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                long chatId = ((MainMenuItemsActivity) mActivity)
                                        .showChatConversationInDetailPane(
                                        chat.getId(),
                                        false,
                                        true,
                                        false,
                                        mForceShow);
                                mForceShow = false;
                                mListAdapter.setLastSelectedConversationId(chatId);
                            }
                        });
                    }

                    if (data.getCount() == 0) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                ((MainMenuItemsActivity) mActivity).showEmptyScreenInDetailPane();
                            }
                        });
                    }
                }
            }

            // Runs after the optional detail-pane posts are queued but before they execute.
            mListAdapter.notifyDataSetChanged();

        } else {
            updateView(true);
        }
    }

    private static class MessageChatsLoader extends CursorLoader {

        public MessageChatsLoader(Context context) {
            super(context);

        }

        /**
         * Returns null when there is no active profile; otherwise it returns the SDK cursor of all
         * voice mail for that profile's id.
         */
        @Override
        public Cursor loadInBackground() {
            ZKProfile currentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
            if (currentProfile == null) {
                return null;
            }
            return ZalteriaSDK.getProfileManager().getAllVoiceMail(currentProfile.getProfileId());
        }
    }
}
