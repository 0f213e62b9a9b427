/*
 * Shows the list of chat conversations, loaded as a cursor in the background from the SDK's IM
 * manager and bound to a swipe-to-reveal list through a conversation adapter. The loader starts
 * with id 0 once the activity exists. It is restarted when the fragment resumes after a pause,
 * when the chat list changes, and when the adapter reports a deletion or asks for a reload. While
 * the fragment is resumed, a chat-list listener is registered that routes changes onto the UI
 * thread, and it is removed on pause. When the host is a dual-pane main activity, each load opens
 * the first chat in the detail pane, and an empty result reveals the new-message button and the
 * empty text.
 */
package com.belbelio.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belbelio.android.R;
import com.belbelio.android.ZalteriaNotificationMgr;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.MsgContactSelectionActivity;
import com.belbelio.android.ui.adapter.ConversationListAdapter;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.util.cache.ImageCache;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaListView;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZalteriaSDK;

public class MessagesExFragment extends BaseFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, ConversationListAdapter.OnAdapterActionListener, BaseFragment.OnPermissionRequestCallbackListener {

	private static final String TAG = MessagesExFragment.class.getName();

	private ConversationListAdapter mListAdapter;
	private OnChatListChangeListener mOnChatListChangeListener;
	private ZalteriaListView mZalteriaListView;
	private LinearLayout mCreditView;
	private RelativeLayout mCreditBannerView;
	private ZalteriaButton mCreditAddBtn;
	private ContactImgLoader mContactImgLoader;
	private boolean mIsAdpaterAlreadySet = false;
	/**
	 * Set in onPause and cleared in onResume, so only a return from pause triggers a reload; the
	 * first load comes from initLoader instead.
	 */
	private boolean mWasFragmentPaused;
	private Button newMsgButton;
	private TextView mViewStubText;
	private TextView mViewStubProgress;
	/**
	 * Carried from chatDeletedByUser into the next dual-pane detail-pane call, then reset to false
	 * after that call.
	 */
	private boolean mForceShow = false;

	@Override
	public void onAttach(Context context) { //Called when a fragment is first attached to its context.
		super.onAttach(context);
		setPermissionListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) { //Called to do initial creation of a fragment.
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		// Built here rather than in onCreateView because initList hands this loader to the
		// adapter, and onCreate always runs first.
		mContactImgLoader = new ContactImgLoader(getActivity(), 75) {
		};

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "voca");
		cacheParams.setMemCacheSizePercent(0.6f);
		mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		// With a null parent the container's layout params are not applied to the root view.
		View v = mLayoutInflater.inflate(R.layout.fragment_new_msg, null);
		mNetWorkLinerLayout = (LinearLayout) v.findViewById(R.id.alternate_view_group);
		mCreditBannerView = (RelativeLayout) v.findViewById(R.id.creditBannerView);
		// The banner is shown while the credit view starts hidden; onResume hides the credit view
		// again on every resume.
		mCreditBannerView.setVisibility(View.VISIBLE);
		mCreditView = (LinearLayout) v.findViewById(R.id.home_credit_view);
		mCreditView.setVisibility(View.GONE);
		mCreditAddBtn = (ZalteriaButton) v.findViewById(R.id.btnAdd);
		mCreditAddBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCreditFragment();
			}
		});
		// initList relies on mContactImgLoader from onCreate and on mActivity to choose the swipe
		// offset.
		initList(v);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) { //Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned, but before any saved state has been restored in to the view.
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) { //Called when the fragment's activity has been created and this fragment's view hierarchy instantiated.
		super.onActivityCreated(savedInstanceState);
		// Id 0 is the only loader id used; restartLoader passes the same id, so later reloads
		// replace this loader's data.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWasFragmentPaused) {
			mWasFragmentPaused = false;
			// Chat-list changes are not observed while paused because the listener is
			// unregistered, so the list is reloaded here to catch up.
			restartLoader();
		}
		mCreditView.setVisibility(View.GONE);
		// A new listener is created each resume and paired with the unregister in onPause, so
		// callbacks arrive only while resumed.
		mOnChatListChangeListener = new OnChatListChangeListener();
		ZalteriaSDK.getIMManager().registerChatsListChangedCallback(mOnChatListChangeListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (null != mOnChatListChangeListener) {
			ZalteriaSDK.getIMManager().unregisterChatsListChangedCallback(mOnChatListChangeListener);
			mOnChatListChangeListener = null;
		}
		mWasFragmentPaused = true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id and args are ignored; each call creates a fresh loader that queries the SDK for
		// chats.
		return new MessageChatsLoader(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is still passed to super afterwards, so the returned value comes from the base
		// class.
		if (item.getItemId() == R.id.create_new_message) {
			startActivity(new Intent(getActivity(), MsgContactSelectionActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}

	private void startCreditFragment() {
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// A null cursor is ignored and the adapter keeps whatever it showed before.
		if (data != null) {
			ZVLog.d(TAG, "" + data.getCount());
			ListAdapter adapter = mListAdapter;
			setAdapter(adapter);
			mListAdapter.swapCursor(data);
			if (mActivity instanceof MainMenuItemsActivity) {
				if (((MainMenuItemsActivity) mActivity).isDualPane()) {
					// Only the first row is used; on an empty cursor moveToFirst fails and no chat
					// is opened.
					if (data.moveToFirst()) {
						// The chat is read now, while the cursor sits on row 0, and not inside the
						// posted runnable.
						final ZKChat chat = ZalteriaSDK.getIMManager().readChatFromCursor(data);
						// Posting defers the detail-pane change until after onLoadFinished
						// returns, since fragment transactions should not be committed from inside
						// a loader callback.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								long chatId = ((MainMenuItemsActivity) mActivity).showChatConversationInDetailPane(
										chat.getId(), false, false, false, mForceShow);
								// Reset right after use, so a forced show applies only to the
								// first load following a deletion.
								mForceShow = false;
								// The id returned by the activity marks which row the adapter
								// treats as selected.
								mListAdapter.setLastSelectedConversationId(chatId);
							}
						});

					}
				}
				// Runs for both single and dual pane, as long as the host is
				// MainMenuItemsActivity.
				if (data.getCount() == 0) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							newMsgButton.setVisibility(View.VISIBLE);
							mViewStubText.setVisibility(View.VISIBLE);
							((MainMenuItemsActivity) mActivity).showEmptyScreenInDetailPane();
						}
					});

				}
			}
			mListAdapter.notifyDataSetChanged();
		}
	}

	private void setAdapter(ListAdapter adapter) {
		if (mIsAdpaterAlreadySet) {
			mIsAdpaterAlreadySet = true;
			mZalteriaListView.setAdapter(adapter);
		}
	}

	@Override
	public void chatDeletedByUser(long id, boolean needCleanConversation) {
		// The flag is consumed by the detail-pane call in the next onLoadFinished triggered by
		// this restart.
		mForceShow = needCleanConversation;
		restartLoader();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		mListAdapter.swapCursor(null);
	}

	private void updateMessageList() {
		// Closes rows swiped open before the data under them is replaced.
		mZalteriaListView.closeOpenedItems();
		restartLoader();
		// Each chat-list change also cancels the message notification.
		ZalteriaNotificationMgr.getInstance().cancelMessageNotification();
	}

	private void initList(View v) {
		mZalteriaListView = (ZalteriaListView) v.findViewById(R.id.recentcall_listView);
		// Must follow the lookup above, because initViewStub sets the empty view on
		// mZalteriaListView.
		initViewStub(v);
		// Created with a null cursor; rows appear only once onLoadFinished swaps data in.
		mListAdapter = new ConversationListAdapter(getActivity(), null, false, this,
				mContactImgLoader, ConversationListAdapter.Type.Chat);
		mZalteriaListView.setSwipeMode(ZalteriaListView.SWIPE_MODE_LEFT);
		mZalteriaListView.setSwipeActionLeft(ZalteriaListView.SWIPE_ACTION_REVEAL);
		if (mActivity instanceof MainMenuItemsActivity) {
			if (((MainMenuItemsActivity) mActivity).isDualPane()) {
				// In dual pane the list width is only known after layout
				v.post(new Runnable() {
					@Override
					public void run() {
						// Offset is the measured width minus the delete-button width; for example,
						// an 800 px view with a 120 px button gives 680.
						mZalteriaListView.setOffsetLeft(v.getMeasuredWidth() -
								Utility.getResource().getDimension(R.dimen.list_item_delete_btn_width));
					}
				});
			} else {
				// Single pane uses the full device width, converted from dp to pixels, minus the
				// delete-button width.
				mZalteriaListView.setOffsetLeft(Utility.convertDpToPixel(Utility.getDeviceWidthInDp()) -
						Utility.getResource().getDimension(R.dimen.list_item_delete_btn_width));
			}
		} else {
			mZalteriaListView.setOffsetLeft(Utility.convertDpToPixel(Utility.getDeviceWidthInDp()) -
					Utility.getResource().getDimension(R.dimen.list_item_delete_btn_width));
		}
		mZalteriaListView.setAnimationTime(200);
		mZalteriaListView.setAdapter(mListAdapter);
		if (mActivity instanceof MainMenuItemsActivity) {
			boolean isDualPane = ((MainMenuItemsActivity) mActivity).isDualPane();
			mListAdapter.setIsDualPane(isDualPane);
		}
		mZalteriaListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Adapter work is paused only during a fling; touch scrolling and idle both resume
				// it.
				switch (scrollState) {
					case SCROLL_STATE_TOUCH_SCROLL:
						mListAdapter.setPauseWork(false);
						break;
					case SCROLL_STATE_IDLE:
						mListAdapter.setPauseWork(false);
						break;
					case SCROLL_STATE_FLING:
						mListAdapter.setPauseWork(true);
						break;
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	private void initViewStub(View v) {
		ViewStub emptyViewStub = (ViewStub) v.findViewById(android.R.id.empty);
		// Inflating the stub swaps it for the empty layout; its progress text is hidden at once,
		// and its message text and button stay hidden until a load returns no chats.
		View emptyView = emptyViewStub.inflate();
		mViewStubProgress = (TextView) emptyView.findViewById(R.id.listview_viewstub_progress);
		mViewStubText = (TextView) emptyView.findViewById(R.id.listview_viewstub_text);
		mViewStubText.setText(Utility.getStringResource(R.string.CHAT_empty_text));
		mZalteriaListView.setEmptyView(emptyViewStub);
		mViewStubProgress.setVisibility(View.GONE);
		newMsgButton = (Button) v.findViewById(R.id.create_new_message);
		newMsgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaves without navigating when contact-read permission is missing; 501 is the
				// request code that onRequestedPermissionsResult checks.
				if (!PermissionUtil.hasContactsReadPermission(getActivity(), 501)) {
					return;
				}
				if (mActivity instanceof MainMenuItemsActivity) {
					if (((MainMenuItemsActivity) mActivity).isDualPane()) {
						((MainMenuItemsActivity) mActivity).showMsgContactSelectionInDualPane();
					} else {
						Intent i = new Intent(getActivity(), MsgContactSelectionActivity.class);
						startActivity(i);
					}
				} else {
					Intent i = new Intent(getActivity(), MsgContactSelectionActivity.class);
					startActivity(i);
				}
			}
		});
		newMsgButton.setVisibility(View.GONE);
		mViewStubText.setVisibility(View.GONE);
	}

	private void restartLoader() {
		// Reusing id 0 discards the current loader's data and runs a new MessageChatsLoader query.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void relloadList() {
		restartLoader();
	}

	private class OnChatListChangeListener implements ZKIMManager.OnChatsListChangedListener {
		@Override
		public void onChatsListChanged() {
			// Hops to the UI thread because updateMessageList touches the list view and the
			// loader.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateMessageList();
				}
			});
		}
	}

	@Override
	public void onRequestedPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 501:
				// On grant, contacts are force-synced; the user has to tap the button again to
				// reach contact selection.
				if (PermissionUtil.hasContactsReadPermission(getActivity())) {
					ZalteriaSDK.getContactsManager().forceSyncContact();
				}
		}
	}

	/**
	 * Static, so it keeps no reference to the fragment, only the context it is given.
	 */
	private static class MessageChatsLoader extends CursorLoader {

		public MessageChatsLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			// Runs on the loader's worker thread, keeping the chat query off the UI thread.
			return ZalteriaSDK.getIMManager().queryChats();
		}
	}
}
