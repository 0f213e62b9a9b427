/*
 * Lets the user pick contacts, either to add to an existing group chat or to start a new chat or
 * SMS. onAttach reads the arguments to pick the mode and title, and in group mode preloads the
 * chat's current participants. onActivityCreated starts the contact loader behind a progress
 * dialog, and onLoadFinished hands each cursor to the adapter. The recipient field reports typed
 * numbers and search text through KeyPadHideListener, and the adapter's click callbacks mirror the
 * selection into recipient chips. In group mode the Add button sends the selection to ChatUtil;
 * otherwise CreateMsgView asks this fragment, through ViewActionListener, whether sending is
 * allowed and which participants are chosen.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belbelio.android.R;
import com.belbelio.android.ui.adapter.MsgContactSelectionAdapter;
import com.belbelio.android.ui.view.CreateMsgView;
import com.belbelio.android.util.ChatUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.cache.ContactImgLoader;
import com.belbelio.android.util.cache.ImageCache;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.belbelio.android.widget.google.chips.RecipientEditTextView;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKContactsManager;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgContactSelectionFragment extends BaseFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, CreateMsgView.ViewActionListener {
	
	private static final String TAG = MsgContactSelectionFragment.class.getName();

	/**
	 * Argument keys; getBundle sets the group flag and chat id, getCreateNewSMSBundle sets the SMS
	 * and share flags, and onAttach reads them all back.
	 */
	private static final String INTENT_DATA_CHAT_ID = "intent_data_chat_id";
	private static final String INTENT_DATA_IS_FROM_GROUP_INFO_SCREEN = "intent_data_is_from_group_info_screen";
	private static final String INTENT_DATA_CREATE_NEW_SMS = "intent_data_create_new_sms";
	private static final String INTENT_DATA_IS_SHARE_MY_NUMBER = "intent_data_is_share_my_number";

	/**
	 * Loader ids, also passed into ZalteriaCursorLoader to choose which query loadInBackground
	 * runs.
	 */
	private static final int LOAD_SMS_CONTACT = 1;
	private static final int LOAD_SMS_SEARCH_CONTACT = 2;
	/**
	 * Read by onCreateLoader, so searchText must assign it before restarting the loader for the
	 * new loader to see it.
	 */
	private String mSearchString = "";

	private MsgContactSelectionAdapter mAdapter;
	private ListView mContactList;
	private ZalteriaButton mAddMore;
	private boolean mIsFromGroupScreen = false;

	private boolean mIsFromCreateNewSMS = false;
	private boolean mIsShareMyNumber = false;

	private ArrayList<ZKParticipant> mParticipants = null;

	/**
	 * Existing chat participants keyed by contact id as a decimal string, e.g. contact id 42
	 * becomes "42"; a repeated id overwrites the earlier entry.
	 */
	private HashMap<String, ZKParticipant> addedParticipantMap = new HashMap<>();

	private String mAddMoreString = null;

	/**
	 * Arguments for group mode; a chat id of -1 is treated as absent and leaves mZkChat null.
	 */
	public static Bundle getBundle(long chatId) {
		Bundle bundle = new Bundle();
		bundle.putLong(INTENT_DATA_CHAT_ID, chatId);
		bundle.putBoolean(INTENT_DATA_IS_FROM_GROUP_INFO_SCREEN, true);
		return bundle;
	}
	
	public static Bundle getCreateNewSMSBundle(boolean isShareMyNumber) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(INTENT_DATA_CREATE_NEW_SMS, true);
		bundle.putBoolean(INTENT_DATA_IS_SHARE_MY_NUMBER, isShareMyNumber);
		return bundle;
	}

	/*
	 * True while the progress dialog of the initial contact load is showing.
	 */
	private boolean mISLoading = false;

	private ContactImgLoader mContactImgLoader;
	private RecipientEditTextView mReciEditTextView;
	private ArrayList<String> mSelectedNumber = new ArrayList<String>();

	private ZKChat mZkChat;
	private MsgContactSelectionListener mMsgContactSelectionListener;
	private CreateMsgView mCreateMsgView;

	/**
	 * Runs after onCreateView, so mContactList and mAdapter already exist here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContactList.setAdapter(mAdapter);
		mContactList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image work pauses during fling and touch scrolls and resumes when the list goes
				// idle.
				switch (scrollState) {

					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						mAdapter.setPauseWork(false);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						mAdapter.setPauseWork(true);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						mAdapter.setPauseWork(true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// The flag is set before initLoader so that a load finishing right away still dismisses
		// the dialog in onLoadFinished.
		mISLoading = true;
		getLoaderManager().initLoader(LOAD_SMS_CONTACT, null, this);
		ProgressBarUtil.showProgressDialog(mActivity);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Bundle arg = getArguments();
		int title = 0;
		// Throws ClassCastException if the hosting activity does not implement
		// MsgContactSelectionListener.
		mMsgContactSelectionListener = (MsgContactSelectionListener) activity;

		if (arg != null) {
			mIsFromGroupScreen = arg.getBoolean(
					INTENT_DATA_IS_FROM_GROUP_INFO_SCREEN, false);

			mIsFromCreateNewSMS = arg.getBoolean(INTENT_DATA_CREATE_NEW_SMS,
					false);
			
			mIsShareMyNumber = arg.getBoolean(INTENT_DATA_IS_SHARE_MY_NUMBER,
					false);
		}

		// arg cannot be null here, because this flag is only true when it was read from arg.
		if (mIsFromGroupScreen) {

			long conversationId = arg.getLong(INTENT_DATA_CHAT_ID, -1L);
			if (conversationId != -1L) {
				mZkChat = ZalteriaSDK.getIMManager().getChatById(conversationId);

				if (mZkChat != null) {

					// Get All Participant
					mParticipants = (ArrayList<ZKParticipant>) mZkChat.getParticipants();
					// Each participant is stored under its contact id so the adapter can tell who
					// is already in the chat.
					for (int i = 0; i < mParticipants.size(); i++) {

						ZKParticipant zkParticipant = mParticipants.get(i);
						addedParticipantMap.put(
								zkParticipant.getContactId() + "", zkParticipant);

					}

				}
			}
			title = R.string.SELECTCONTACTS_add_title;

		} else if (mIsFromCreateNewSMS) {
			
			if (mIsShareMyNumber) {
				title = R.string.COMMON_ShareMy_Number;
			} else {
				title = R.string.SMS_create_new_sms;
			}
		} else {
			title = R.string.Chat_create_new_chat;
		}

		// The title depends on the mode: the add title for group mode, share-number or new-SMS for
		// SMS mode, else new chat.
		mMsgContactSelectionListener.setTitle(Utility.getStringResource(title));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// The retained instance keeps fields such as addedParticipantMap across activity
		// recreation; onAttach then puts the same keys again, which only replaces entries.
		setRetainInstance(true);

		mAddMoreString = Utility.getStringResource(R.string.COMMON_add);
		mContactImgLoader = new ContactImgLoader(getActivity(), 75) {};
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "voca");
		// Sets the memory cache size share to 0.6 before the cache is attached through the
		// activity's fragment manager.
		cacheParams.setMemCacheSizePercent(0.6f);
		mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader captures the id, search text and mode when it is created, so later changes
		// need restartLoader to take effect.
		return new ZalteriaCursorLoader(mActivity, id, mSearchString, mIsFromCreateNewSMS);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.msg_contact_selection_screen, null);

		mReciEditTextView = (RecipientEditTextView) rootView
				.findViewById(R.id.phone_retv);

		// Comma tokenizing splits the field into separate recipient entries.
		mReciEditTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

		if (mIsFromCreateNewSMS) {
			mReciEditTextView.createSMSScreen();
		}

		mContactList = (ListView) rootView
				.findViewById(R.id.listview_select_contacts);
		LinearLayout createMsg = (LinearLayout) rootView
				.findViewById(R.id.create_message_view);
		mAddMore = (ZalteriaButton) rootView
				.findViewById(R.id.add_more_participant);
		
		ZalteriaColorButton addMoreDrawable = new ZalteriaColorButton(mActivity, Utility.getColorResource(R.color.green_button_color));
		addMoreDrawable.setBottomRound();
		Utility.setBackground(mAddMore, addMoreDrawable.getDrawable());

		ZalteriaTextView toText = (ZalteriaTextView) rootView
				.findViewById(R.id.toText);

		toText.setText(Utility
				.getStringResource(R.string.SELECTCONTACTS_to));
		// Group mode hides the compose area and shows an Add button that stays disabled until
		// updateAddButton sees a selection.
		if (mIsFromGroupScreen) {

			toText.setText(Utility
					.getStringResource(R.string.SELECTCONTACTS_add_title));
			createMsg.setVisibility(View.GONE);
			mAddMore.setVisibility(View.VISIBLE);
			mAddMore.setEnabled(false);
		} else {

			createMsg.setVisibility(View.VISIBLE);
			mAddMore.setVisibility(View.GONE);
			
			// mZkChat is passed here but is only set in group mode, so outside it this receives
			// null.
			mCreateMsgView = new CreateMsgView(this, rootView,
					mActivity, mZkChat, true, mIsFromCreateNewSMS);
		}

		mAddMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addSelectedParticipants();
			}
		});

		// Created with a null cursor; rows arrive from onLoadFinished, and each click is copied
		// into the recipient chips before the button state is refreshed.
		mAdapter = new MsgContactSelectionAdapter(mActivity, null, false,
				new MsgContactSelectionAdapter.OnAdaperItemClicked() {

					@Override
					public void onItemAdded(String formattedName,
							String numberText, long contactId) {
						mReciEditTextView.addZalteriaListItem(formattedName,
								numberText, contactId);
						updateAddButton();
					}

					@Override
					public void onItemRemoved(String numberText, long contactId) {
						mReciEditTextView.removeZalteriaListItem(numberText,
								contactId);
						updateAddButton();
					}
				}, mContactImgLoader,mIsFromCreateNewSMS);

		// Gives the adapter the chat's existing participants.
		mAdapter.setAddedParticipants(addedParticipantMap);

		mReciEditTextView.setOnHideListener(new KeyPadHideListener() {

			@Override
			public void removeAll() {
			}

			@Override
			public void addedEnteredNumber(String number) {
				mSelectedNumber.add(number);
			}

			@Override
			public void removeEnteredNumber(String number) {
				// ArrayList.remove(Object) drops only the first matching number.
				mSelectedNumber.remove(number);
			}

			@Override
			public void removeSelectedContact(long contactId ) {
				mAdapter.removeSelectedConatct(contactId);
			}

			@Override
			public void searchText(String searchText) {
				mSearchString = searchText;
				// Empty text reloads the full list; any other text, e.g. "an", restarts the search
				// loader with that string.
				if (TextUtils.isEmpty(searchText)) {
					getLoaderManager().restartLoader(LOAD_SMS_CONTACT, null,
							MsgContactSelectionFragment.this);
				} else {

					getLoaderManager().restartLoader(LOAD_SMS_SEARCH_CONTACT,
							null, MsgContactSelectionFragment.this);
				}
			}

			@Override
			public void updateList() {
				mAdapter.notifyDataSetChanged();
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// mCreateMsgView exists only outside group mode, hence the null check.
		if (mCreateMsgView != null) {
			mCreateMsgView.onDestroy();
		}
	}

	private void addSelectedParticipants() {

		ArrayList<ZKParticipant> newParticipant = mAdapter.getSelectedParticipants();
		// With nothing selected ChatUtil is not called.
		if (newParticipant.size() > 0) {
			ChatUtil.addParticipantsInChat(newParticipant, mZkChat, mActivity, mIsFromCreateNewSMS);
		}
	}

	@Override
	public void updateListOnResume() {
	}

	@Override
	public void moveToListFocus() {
		mContactList.requestFocus();
	}

	@Override
	public ZKProfile getProfile() {
		return null;
	}

	@Override
	public void checkAndClose() {
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so the loader can release the old data.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Ignore the load when the view has not been created
		if (mContactList == null)
			return;
		// The progress dialog is dismissed only after the first load; later search reloads swap
		// silently.
		if (mISLoading) {
			ProgressBarUtil.dismissProgressDialog();
			mISLoading = false;
		}
		mAdapter.swapCursor(cursor);
	}

	/**
	 * Callbacks from RecipientEditTextView for typed numbers, removed chips and search text.
	 */
	public interface KeyPadHideListener {

		void removeAll();

		void addedEnteredNumber(String number);

		void removeEnteredNumber(String number);

		void removeSelectedContact(long contactId);

		void searchText(String searchText);

		void updateList();

	}

	/**
	 * Runs the contact query off the main thread with the id, search text and mode captured at
	 * construction.
	 */
	private static class ZalteriaCursorLoader extends CursorLoader {
		int mId;
		String mSearchString;
		private boolean mIsFromCreateNewSMS;

		public ZalteriaCursorLoader(Context context, int id, String searchString, boolean isFromCreateNewSMS) {
			super(context);
			mId = id;
			mSearchString = searchString;
			mIsFromCreateNewSMS = isFromCreateNewSMS;
		}

		@Override
		public Cursor loadInBackground() {

			switch (mId) {
				case LOAD_SMS_CONTACT:
					// SMS mode queries mobile-number contacts of every kind; the other modes query
					// only same-reseller contacts.
					if (mIsFromCreateNewSMS) {
						return InnerAPI.getContactsManager().queryMobileNumberContacts(ZKContactsManager.ContactsFilterType.All);
					} else {
						return ZalteriaSDK.getContactsManager().queryContacts(ZKContactsManager.ContactsFilterType.ZKSameReseller);
					}
				case LOAD_SMS_SEARCH_CONTACT:
					if (mIsFromCreateNewSMS) {
						// Search queries add mSearchString to the same split between SMS and
						// same-reseller contacts.
						return InnerAPI.getContactsManager().queryMobileNumberContacts(ZKContactsManager.ContactsFilterType.All, mSearchString);
					} else {
						return InnerAPI.getContactsManager().querySameResellerContacts(mSearchString);
					}
				// Unknown ids fall back to the full same-reseller query.
				default:
					return ZalteriaSDK.getContactsManager().queryContacts(ZKContactsManager.ContactsFilterType.ZKSameReseller);
			}
		}
	}

	public interface MsgContactSelectionListener {
		void setTitle(String title);
	}

	public void hideKeypad() {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves the keyboard up if the user explicitly forced it open.
		imm.hideSoftInputFromWindow(mReciEditTextView.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void updateAddButton() {

		// The adapter's selected count drives the button; e.g. 3 selected in group mode enables it
		// with the label mAddMoreString followed by "(3)".
		int count = mAdapter.getSelctedNoOfParticipants();
		
		ZVLog.d(TAG, "updateAddButton : " + count);
		
		if (mIsFromGroupScreen) {
			if (count > 0) {
				mAddMore.setEnabled(true);
				mAddMore.setText(mAddMoreString
						+ "(" + count + ")");
			} else {
				mAddMore.setText(mAddMoreString);
				mAddMore.setEnabled(false);
			}
		
		} else if (count <= 1) {
			mCreateMsgView.checkEnable();
		}

	}

	@Override
	public boolean canEnableSendButton() {

		// Before onCreateView builds the adapter, sending stays disabled.
		if (mAdapter == null) {
			return false;
		}
		if (mAdapter.getSelctedNoOfParticipants() > 0)
			return true;
		else
			return false;

	}

	@Override
	public ArrayList<ZKParticipant> getParticipants() {

		ArrayList<ZKParticipant> participants = mAdapter
				.getSelectedParticipants();

		// A null selection is turned into an empty list so callers can iterate.
		if (participants == null) {
			return new ArrayList<ZKParticipant>();
		}
		return participants;
	}

	@Override
	public boolean isForShare() {
		// Set from the share-number argument in SMS mode; it is false in every other mode.
		return mIsShareMyNumber;
	}

}
