/*
 * Shows the device's phone contacts as a selectable list and lets the user invite or share with
 * the chosen ones. A cursor loader queries phone rows by display name, optionally filtered by the
 * search box. onLoadFinished keeps one row per contact, drops landlines and, unless the screen is
 * in share mode, contacts of the same reseller, then hands a rebuilt cursor to the contact
 * adapter; when the raw result has more than 50 rows it wraps that adapter in a sectioned one with
 * a letter index. The adapter reports picks through onSelected, onRemoved and isSelected, all
 * backed by one list of contact ids that also drives the post and select-all buttons. The post
 * button either invites bare mobile numbers or, for a non-SIM profile not opened from home, sends
 * the profile's own number in an SMS chat, then closes the activity.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.InviteFriendActivity;
import com.belbelio.android.ui.adapter.DictionaryAdapter;
import com.belbelio.android.ui.adapter.InviteFriendsContactAdapter;
import com.belbelio.android.ui.adapter.SimpleSectionedListAdapter;
import com.belbelio.android.ui.adapter.SimpleSectionedListAdapter.Section;
import com.belbelio.android.util.ChatUtil;
import com.belbelio.android.util.DialogUtil;
import com.belbelio.android.util.MessageUtils;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.ProgressBarUtil;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaFont;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.FastSearchListView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDialog;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.drawable.ZalteriaColorButton;
import com.belbelio.android.widget.drawable.ZalteriaPostButton;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKChat;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class InviteFriendFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        FastSearchListView.OnListSectionListener, InviteFriendsContactAdapter.OnListItemActionsListener {
    /**
     * Argument key read in onCreate. When true, the screen uses the invite wording and flow even
     * on a non-SIM profile.
     */
    public static final String IS_FROM_HOME = "is_from_home";
    private static final String TAG = InviteFriendFragment.class.getSimpleName();
    /**
     * Loader id 0 loads every phone row. Id 1 loads rows filtered by the search box text at the
     * moment the loader is created.
     */
    public static final int LOADER_ID_ALL_NON_VOCA_CONTACTS = 0;
    public static final int LOADER_ID_SEARCH_NON_VOCA_CONTACTS = 1;
    /**
     * Static, so one value is shared by every instance and outlives the fragment. onCreate
     * overwrites it only when arguments exist, so a fragment created without arguments keeps the
     * previous value.
     */
    private static boolean mIsFromHomeScreen;
    private InviteFriendsContactAdapter mAdapter;
    private ZalteriaButton mCancelButton;
    private FastSearchListView mDictionaryIndexList;
    private ZalteriaButton mDeselectAllButton;
    private ListView mListView;
    /**
     * Set in onAttach by casting the host activity.
     */
    private OnInviteFrindItemSelected mOnInviteFrindItemSelected;
    private ZalteriaButton mPostButton;
    private SimpleSectionedListAdapter mParentAdapter;
    /**
     * Ids of the selected contacts, in selection order. onSelected and select-all fill it;
     * isSelected, the button label and both number collectors read it. onSelected appends without
     * checking for an existing entry, and onRemoved drops only the first match.
     */
    private ArrayList<Long> mSelcetedZKConatct = new ArrayList<Long>();
    private EditText mSearchView;
    /**
     * Ids from the last unfiltered load. Select-all copies these, so it covers the whole list even
     * while a search result is showing.
     */
    private ArrayList<Long> mAllZKConatct = new ArrayList<Long>();
    /**
     * True while the left button offers "select all". checkAndUpdateButton recomputes it from the
     * selection size.
     */
    private boolean mIsSelectAllEnable = true;
    /**
     * Ensures the all-contacts loader is started only once, either in onViewCreated or later in
     * onResume after permission is granted.
     */
    private boolean isLoaded = false;

    public interface OnInviteFrindItemSelected {
        public void onSelected(final ArrayList<String> phoneList);
    }

    /**
     * Holds the rebuilt, de-duplicated rows built in onLoadFinished. requery only delegates to
     * MatrixCursor.
     */
    private static class MobileNumberMatrixCursor extends MatrixCursor {
        public MobileNumberMatrixCursor(final String[] columnNames) {
            super(columnNames);
        }

        @Override
        public boolean requery() {
            return super.requery();
        }
    }

    /**
     * Rebuilds the post button label as the action word plus the selection count, e.g. "Invite
     * (3)". The word (length 6 here) is bold over 0..6, and the count is normal over 7..10.
     */
    private void checkAndUpdateButton() {
        mDeselectAllButton.setClickable(true);
        // Chooses the invite word for a SIM profile or when opened from home, otherwise the share
        // word. This is the same test that picks the branch in the post click handler and in
        // sendInvitation.
        String yesButton = ZalteriaSDK.getProfileManager().getActiveProfile().isSimProfile() || mIsFromHomeScreen ?
                Utility.getStringResource(R.string.COMMON_invite) : Utility.getStringResource(R.string.COMMON_share);
        String btnText = yesButton + " (" + mSelcetedZKConatct.size() + ")";
        Spannable spannableText = new SpannableString(btnText);
        spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, yesButton.length(), 0);
        // The normal span starts one character past the word, which skips the separating space.
        spannableText.setSpan(
                new StyleSpan(Typeface.NORMAL), 1 + yesButton.length(),
                btnText.length(), 0);
        mPostButton.setText(spannableText);
        mPostButton.setTypeface(ZalteriaFont.getBoldFont());
        mDeselectAllButton.setEnabled(true);
        // With nothing selected, the post button is not clickable and the left button offers
        // "select all". Any selection switches it to "deselect all".
        if (mSelcetedZKConatct.size() > 0) {
            mPostButton.setClickable(true);
            mDeselectAllButton.setText(Utility.getStringResource(R.string.INVITEDIALOG_deselect_all));
            mPostButton.setTextColor(mActivity.getResources().getColor(R.color.INVITE_FRINEDS_post_btn_selected_text_color));
            mIsSelectAllEnable = false;
        } else {
            mPostButton.setClickable(false);
            mDeselectAllButton.setText(Utility.getStringResource(R.string.INVITEDIALOG_select_all));
            mPostButton.setTextColor(mActivity.getResources().getColor(R.color.INVITE_FRINEDS_post_btn_text_color));
            mIsSelectAllEnable = true;
        }
    }

    /**
     * Builds a chat over getSelectedParticipants on the SIM profile. A negative chat id means
     * creation failed, so null is returned and sendTextMessage reports false.
     */
    private ZKChat createChatForNewMessage() {
        long chatId = ChatUtil.createChat(getSelectedParticipants(), mActivity, true,
                ZalteriaSDK.getProfileManager().getSimProfile());
        if (chatId >= 0) {
            return ZalteriaSDK.getIMManager().getChatById(chatId);
        }
        return null;
    }

    /**
     * Static so the static loader can call it from its background thread. Without contacts
     * permission no query runs and null is returned, which the loader delivers to onLoadFinished.
     */
    public static Cursor getCursorForAllNumbers(String msearchText) {
        Context context = ZalteriaSDK.getApplicationContext();
        Cursor cursor = null;
        String selectionClause = null;
        String[] selectionArgs = null;
        // check contacts permission
        if (PermissionHelper.hasContactWRPermission(context)) {
            // The trimmed text is assigned back, so whitespace-only input counts as no filter.
            // Example: " ann " becomes "ann" and the pattern "*ANN*".
            if (msearchText != null && !TextUtils.isEmpty(msearchText = msearchText.trim())) {
                // GLOB is case-sensitive, so both the column and the pattern are uppercased. The
                // surrounding * wildcards make it a substring match anywhere in the name.
                selectionClause = "UPPER(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") GLOB ?";
                selectionArgs = new String[1];
                selectionArgs[0] = "*" + msearchText.toUpperCase() + "*";
            }

            ContentResolver resolver = context.getContentResolver();

            // A null projection returns all columns; onLoadFinished reads contact id, display
            // name, lookup key and data4 by name. Rows come back sorted by name with localized
            // collation, and section building relies on that order.
            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selectionClause,
                    selectionArgs, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        }

        return cursor;
    }

    /**
     * Returns at most one number per selected contact: its first mobile identifier. For SMS,
     * identifiers that are Zalteria users are skipped. Contacts with no qualifying number add
     * nothing, so the result can be shorter than the selection.
     */
    private List<String> getSelectedContactNumbers(boolean isFromSMS) {
        List<String> list = new ArrayList<String>();

        for (int j = 0; j < mSelcetedZKConatct.size(); j++) {
            ZKContact contact = ZalteriaSDK.getContactsManager().readContactByContactId(mSelcetedZKConatct.get(j));
            List<ZKIdentifier> identifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact);
            if (identifiers != null && identifiers.size() > 0) {

                // use the first matching mobile number of the contact
                for (int i = 0; i < identifiers.size(); i++) {
                    ZKIdentifier identifier = identifiers.get(i);
                    String number = identifier.getValue();
                    // The number type is looked up from the number's value. A null or non-mobile
                    // type skips the identifier.
                    ZKTelephony.ZKPhoneNumberType phoneNumberType = InnerAPI.getContactsManager()
                            .getPhoneNumberType(number);
                    if (phoneNumberType != null && phoneNumberType == ZKTelephony.ZKPhoneNumberType.MOBILE) {
                        // On the SMS invite path, Zalteria identifiers are skipped and the loop
                        // moves on to the contact's next mobile number.
                        if (!isFromSMS || !identifier.isZalteria()) {
                            list.add(identifier.getValue());
                            break;
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Uses the search view's window token, so the keyboard is hidden while the search box has
     * focus.
     */
    private void hideKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * An empty or null list closes the screen at once. In the share branch the list only serves
     * this emptiness check; the chat is built from getSelectedParticipants instead.
     */
    private void sendInvitation(List<String> contacts) {
        if (contacts == null || contacts.size() == 0) {
            mActivity.finish();
            return;
        }
        ZKProfile mActiveProfile = ZalteriaSDK.getProfileManager().getActiveProfile();

        // Invite branch: runs for a SIM profile or when opened from home.
        if (mActiveProfile.isSimProfile() || mIsFromHomeScreen) {
            List<String> bareNumbers = new ArrayList<String>();
            if (contacts.size() > 0) {
                for (int i = 0; i < contacts.size(); i++) {
                    String number = contacts.get(i);
                    // Each number is converted to bare format, and empty results are dropped. If
                    // none remain, the screen closes without calling invite.
                    number = InnerAPI.getContactsManager().toBareFormat(number);
                    if (!TextUtils.isEmpty(number)) {
                        bareNumbers.add(number);
                    }
                }
            }
            if (bareNumbers.isEmpty()) {
                mActivity.finish();
                return;
            }
            InnerAPI.getAccountManager().invite(bareNumbers);
            mActivity.finish();

        } else {// share the own number from a non-SIM profile
            // The answer may come on the price query's thread. The screen stays open when SMS
            // cannot be sent.
            ZalteriaUIUtil.canSendSms(getSelectedParticipants(), mActivity, new ZKCallbacks.ZKGenericCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean canSend) {
                    if (canSend) {
                        mActivity.runOnUiThread(() -> {
                            // The active profile's number is inserted into the share text. The
                            // return value of sendTextMessage is ignored, so the activity finishes
                            // even if no chat could be created.
                            sendTextMessage(String.format(Utility.getStringResource(R.string.SMS_share_my_number_body), mActiveProfile
                                    .getProfileNumber()));
                            mActivity.finish();
                        });
                    }
                }

                @Override
                public void onError(int code, String reason) {
                }
            });
        }
    }

    /**
     * Opens an SMS app with the given numbers in the "address" extra. The body uses the same mode
     * test as the post button: share text with the profile number, or the invite text.
     */
    private void sendSMS(final StringBuffer numbers) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("address", numbers.toString());
        ZKProfile mActiveProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        if (!mActiveProfile.isSimProfile() && !mIsFromHomeScreen) {
            intent.putExtra(
                    "sms_body",
                    String.format(Utility.getStringResource(R.string.SMS_share_my_number_body),
                            mActiveProfile.getProfileNumber()));
        } else {
            intent.putExtra("sms_body", Utility.getStringResource(R.string.SMSINVITE_body));
        }
        // The intent carries a MIME type and no data. resolveActivity is checked first, so a
        // device without a matching app shows an alert instead of throwing
        // ActivityNotFoundException; a result returns to the host under the SMS request code.
        intent.setType("vnd.android-dir/mms-sms");
        // verify responding application for intent.
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            mActivity.startActivityForResult(intent, InviteFriendActivity.INTENT_REQUEST_CODE_SMS);
        } else {
            DialogUtil.showAlert(mActivity, Utility.getStringResource(R.string.APP_name),
                    Utility.getStringResource(R.string.ERROR_no_sms_support_body),
                    Utility.getStringResource(R.string.COMMON_ok), null, null, null);
        }
    }

    /**
     * Returns true once the message is handed to MessageUtils; false only when no chat could be
     * created.
     */
    private boolean sendTextMessage(String msg) {

        ZKChat chat = createChatForNewMessage();

        if (chat != null) {
            MessageUtils messageUtils = new MessageUtils(chat);
            messageUtils.setBody(msg);
            messageUtils.setValidFor(-1);
            // Sent as an SMS-type chat with the SIM profile's number as sender alias, whichever
            // profile is active.
            messageUtils.setChatType(ZKChat.ZKChatType.SMS);
            messageUtils.setSenderAlias(ZalteriaSDK.getProfileManager().getSimProfile().getProfileNumber());
            messageUtils.sendMessage();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes each selected contact's first identifier whatever its type, unlike
     * getSelectedContactNumbers, which searches for a mobile one. Contacts with no identifiers, or
     * a null first identifier, are left out.
     */
    public ArrayList<ZKParticipant> getSelectedParticipants() {
        ArrayList<ZKParticipant> list = new ArrayList<ZKParticipant>();
        for (int j = 0; j < mSelcetedZKConatct.size(); j++) {
            ZKContact contact = ZalteriaSDK.getContactsManager().readContactByContactId(mSelcetedZKConatct.get(j));
            List<ZKIdentifier> identifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact);
            if (identifiers != null && identifiers.size() > 0) {
                ZKIdentifier identifier = identifiers.get(0);
                if (identifier != null) {
                    ZKParticipant participant = new ZKParticipant();
                    participant.setContactId(contact.getContactId());
                    participant.setDisplayName(contact.getDisplayName());
                    participant.setMobileNumber(identifier.getValue());
                    list.add(participant);
                }
            }
        }
        return list;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // OnInviteFrindItemSelected.
        mOnInviteFrindItemSelected = (OnInviteFrindItemSelected) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the static mode flag keeps whatever value it already had.
        if (getArguments() != null) {
            mIsFromHomeScreen = getArguments().getBoolean(IS_FROM_HOME, false);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        String filterString;
        switch (id) {
        case LOADER_ID_ALL_NON_VOCA_CONTACTS:
            return new ContactCursorLoader(id, mActivity);
        case LOADER_ID_SEARCH_NON_VOCA_CONTACTS:
            filterString = mSearchView.getText().toString();
            return new ContactCursorLoader(id, filterString, mActivity);

        }
        return null;
    }

    /**
     * Runs the phone query off the main thread. The id chosen at construction picks the whole list
     * or the filtered one, and the search text stays fixed for the loader's lifetime.
     */
    private static class ContactCursorLoader extends CursorLoader {
        private int id;
        private String searchText;

        public ContactCursorLoader(final int id, final Context context) {
            super(context);
            this.id = id;
        }

        public ContactCursorLoader(final int id, final String searchString, final Context context) {
            super(context);
            this.id = id;
            searchText = searchString;
        }

        @Override
        public Cursor loadInBackground() {
            // Called with its result discarded.
            ZalteriaSDK.getProfileManager().getActiveProfile();
            Cursor cursor = null;
            switch (id) {
            case LOADER_ID_ALL_NON_VOCA_CONTACTS:
                cursor = getCursorForAllNumbers(null);
                break;
            case LOADER_ID_SEARCH_NON_VOCA_CONTACTS:
                cursor = getCursorForAllNumbers(searchText);
                break;

            }
            return cursor;
        }

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // Inflated with a null parent, so layout params from the container are not applied; the
        // lint warning is suppressed for this.
        View view = inflater.inflate(R.layout.fragment_invite_friend_list, null);
        mPostButton = (ZalteriaButton) view.findViewById(R.id.audio_post);
        ZalteriaPostButton mPostButtonDrawable = new ZalteriaPostButton(mActivity);
        mSearchView = (ZalteriaEditText) view.findViewById(R.id.search_edittext);
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Send or Done on the keyboard only hides it and consumes the event. Other actions
                // fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    Utility.hideKeyboard(mActivity, mSearchView);
                    return true;
                }
                return false;
            }
        });
        Utility.setBackground(mPostButton, mPostButtonDrawable.getPostDrawable());

        mCancelButton = (ZalteriaButton) view.findViewById(R.id.btn_cancel);
        // The clear-search button stays hidden until the user types into the search box.
        mCancelButton.setVisibility(View.GONE);
        mDeselectAllButton = (ZalteriaButton) view.findViewById(R.id.audio_cancel);
        mDeselectAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The selection is cleared first, so select-all never stacks duplicates on an
                // existing selection. Afterwards checkAndUpdateButton resets mIsSelectAllEnable
                // from the new size; with an empty mAllZKConatct the flag ends up true again.
                mSelcetedZKConatct.clear();
                if (mIsSelectAllEnable) {
                    mIsSelectAllEnable = false;
                    mSelcetedZKConatct.addAll(mAllZKConatct);
                } else {
                    mIsSelectAllEnable = true;
                }
                // Both adapters are notified so rows redraw their check state through isSelected.
                mParentAdapter.notifyDataSetChanged();
                mAdapter.notifyDataSetChanged();

                checkAndUpdateButton();
            }
        });
        ZalteriaColorButton mDeselectAllDrawable = new ZalteriaColorButton(mActivity, mActivity.getResources().getColor(
                R.color.cancel_button_color));
        mDeselectAllDrawable.setBottomLeft();
        Utility.setBackground(mDeselectAllButton, mDeselectAllDrawable.getDrawable());
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Share mode collects mobile numbers including Zalteria users and proceeds
                // directly. Invite mode first shows a confirmation containing the invite text and
                // collects numbers only when the user confirms.
                if (!ZalteriaSDK.getProfileManager().getActiveProfile().isSimProfile() && !mIsFromHomeScreen) {
                    final List<String> contacts = getSelectedContactNumbers(false);
                    sendInvitation(contacts);
                } else {
                    DialogUtil
                            .showAlert(
                                    mActivity,
                                    StringUtil.formatString(R.string.SMS_INVITE_Alert_msg,
                                            Utility.getStringResource(R.string.SMSINVITE_body)),
                                    Utility.getStringResource(R.string.COMMON_ok),
                                    new ZalteriaDialog.OnPositiveButtonClickListener() {

                                        @Override
                                        public void onClick() {
                                            final List<String> contacts = getSelectedContactNumbers(true);
                                            sendInvitation(contacts);
                                        }
                                    }, Utility.getStringResource(R.string.COMMON_cancel), null);
                }

            }
        });
        // Sets the initial state before any load: count 0, post button not clickable, "select all"
        // offered.
        checkAndUpdateButton();

        mListView = (ListView) view.findViewById(R.id.contact_screen_list);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                    final int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }
        });
        mListView.requestFocus();
        mDictionaryIndexList = (FastSearchListView) view.findViewById(R.id.list_dictionary);

        mSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Both counts at zero means no characters changed, so no reload is started.
                if (count == 0 && before == 0) {
                    return;
                }
                // The first real change shows the clear button and hides the letter index.
                // onLoadFinished keeps the index hidden while the search text is non-empty.
                if (mCancelButton.getVisibility() == View.GONE) {
                    mCancelButton.setVisibility(View.VISIBLE);
                    mDictionaryIndexList.setVisibility(View.GONE);
                }

                // restartLoader discards any running load, and the new loader reads the current
                // search text.
                getLoaderManager().restartLoader(LOADER_ID_SEARCH_NON_VOCA_CONTACTS, null, InviteFriendFragment.this);
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        // The keyboard is not shown automatically when the screen opens.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clearing the text fires the watcher with before greater than 0 while the clear
                // button is still visible. The search loader therefore restarts with empty text
                // and reloads the full list, and onLoadFinished shows the letter index again if
                // there are over 50 rows.
                mSearchView.setText("");
                mCancelButton.setVisibility(View.GONE);
                hideKeyBoard();
                mListView.setVisibility(View.VISIBLE);
                mListView.requestFocus();
            }
        });

        return view;
    }

    // InviteFriendsContactAdapter.OnListItemActionsListener
    @Override
    public void onRemoved(final long contactId) {
        // The argument is boxed to Long, so ArrayList.remove(Object) removes by value rather than
        // by index.
        mSelcetedZKConatct.remove(contactId);
        checkAndUpdateButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where permission was missing in onViewCreated and granted later.
        // isLoaded stops a second initLoader on later resumes.
        if (!isLoaded && PermissionHelper.hasContactWRPermission(getContext())) {
            isLoaded = true;
            getLoaderManager().initLoader(LOADER_ID_ALL_NON_VOCA_CONTACTS, null, InviteFriendFragment.this);
        }
    }

    // InviteFriendsContactAdapter.OnListItemActionsListener
    @Override
    public void onSelected(long contactId) {
        // Appends without checking whether the id is already present.
        mSelcetedZKConatct.add(contactId);
        checkAndUpdateButton();
        hideKeyBoard();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts with no cursor and is wrapped by the sectioned adapter that the
        // letter index works with. Both must exist before results arrive, because onLoadFinished
        // returns early when mAdapter is null.
        mAdapter = new InviteFriendsContactAdapter(mActivity, null, true, this);
        mParentAdapter = new SimpleSectionedListAdapter(mActivity, mAdapter);
        mDictionaryIndexList.setAdapter(new DictionaryAdapter(mActivity, 0, mParentAdapter));
        mDictionaryIndexList.setListSeectionListoner(this);
        // The progress dialog appears before the permission check and is dismissed only in
        // onLoadFinished, so it stays up until a load completes.
        ProgressBarUtil.showProgressDialog(getActivity());
        // Without read permission nothing loads here; onResume starts the loader once permission
        // is present.
        if (!PermissionUtil.hasContactsReadPermission(getActivity(), 501)) {
            return;
        }
        isLoaded = true;
        getLoaderManager().initLoader(LOADER_ID_ALL_NON_VOCA_CONTACTS, null, this);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // Results arriving before the view and adapter exist are ignored, and the progress dialog
        // stays up.
        if (mListView == null || mAdapter == null) {
            return;
        }
        // Column order must match the values passed to addRow below: contact id as "_id", name,
        // lookup key, data4.
        String[] COLUMN_NAMES = new String[] { "_id", "display_name", "lookup", "data4" };

        Cursor xCursor = cursor;
        if (xCursor != null && !xCursor.isClosed() && xCursor.getCount() > 0) {
            String searchedString = null;
            if (mSearchView != null) {
                searchedString = mSearchView.getText().toString();
            }
            // True in share mode (non-SIM profile not opened from home). In that mode the
            // same-reseller filter is skipped.
            boolean isTester = !ZalteriaSDK.getProfileManager().getActiveProfile().isSimProfile() && !mIsFromHomeScreen;

            MobileNumberMatrixCursor orderedCursor = new MobileNumberMatrixCursor(COLUMN_NAMES);
            HashSet<Long> contactList = new HashSet<Long>(xCursor.getCount());
            // The threshold counts raw phone rows, including repeated rows of one contact and rows
            // filtered out below. A sectioned list can therefore show fewer than 50 entries.
            if (xCursor.getCount() > 50 && mParentAdapter != null) {
                List<Section> alphabaticalIndex = new ArrayList<Section>();
                xCursor.moveToFirst();
                ArrayList<Long> allZKInnters = new ArrayList<Long>();

                int i = 0;
                String preLabel = "";

                while (!(xCursor.isAfterLast())) {
                    // Each row is one phone number, so a contact with several numbers appears on
                    // several rows. Only the first surviving row per contact is kept, with that
                    // row's data4 and lookup key.
                    long contactId = xCursor.getLong(xCursor.getColumnIndex(Data.CONTACT_ID));

                    boolean contains = contactList.contains(contactId);
                    if (contains) {
                        xCursor.moveToNext();
                        continue;
                    }

                    // A landline contact is skipped before its id is recorded, so each later row
                    // of that contact is checked again.
                    if (InviteFriendsContactAdapter.isLandLine(contactId)) {
                        xCursor.moveToNext();
                        continue;
                    }

                    // else add unique contact id
                    contactList.add(contactId);

                    // if contact is already on Voca not will be shown on
                    // contact screen
                    if (!isTester) {
                        boolean sameReseller = InnerAPI.getContactsManager().isSameReseller(contactId);

                        if (sameReseller) {
                            xCursor.moveToNext();
                            continue;
                        }
                    }

                    String zkIdentifier = xCursor.getString(xCursor.getColumnIndex("data4"));
                    String display_name_primary = xCursor.getString(xCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String lookUpKey = xCursor.getString(xCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    // i is the position the row will take in the rebuilt cursor. A section starts
                    // where the first letter differs from the previous named row, ignoring case.
                    // Example: Adam, alice, Bob gives sections (0,"A") and (2,"B"). A row with an
                    // empty name keeps preLabel but still takes a position.
                    if (!TextUtils.isEmpty(display_name_primary)) {
                        String currentLabel = String.valueOf(display_name_primary.charAt(0));

                        if (!TextUtils.isEmpty(currentLabel) && !currentLabel.equalsIgnoreCase(preLabel)) {
                            alphabaticalIndex.add(new Section(i, currentLabel));
                        }
                        preLabel = currentLabel;
                    }
                    i++;
                    allZKInnters.add(contactId);

                    orderedCursor.addRow(new Object[] {// order does matter
                            contactId,// 0
                            display_name_primary,// 1
                            lookUpKey,//2
                            zkIdentifier });// 3
                    xCursor.moveToNext();
                }

                // Only an unfiltered load replaces the select-all set, so a search result never
                // narrows it.
                if (TextUtils.isEmpty(searchedString)) {
                    mAllZKConatct = allZKInnters;
                }
                Section[] sectionArray = alphabaticalIndex.toArray(new Section[alphabaticalIndex.size()]);
                // The sectioned adapter becomes the list adapter. The index shows only for the
                // unfiltered list.
                mParentAdapter.setSections(sectionArray);
                mListView.setAdapter(mParentAdapter);
                if (mDictionaryIndexList != null) {
                    if (TextUtils.isEmpty(searchedString)) {
                        mDictionaryIndexList.setVisibility(View.VISIBLE);
                    } else {
                        mDictionaryIndexList.setVisibility(View.GONE);
                    }
                }
            } else {
                // 50 rows or fewer: same filtering without sections. The plain adapter is used and
                // the letter index is hidden.
                xCursor.moveToFirst();
                ArrayList<Long> allZKInnters = new ArrayList<Long>();

                while (!(xCursor.isAfterLast())) {
                    long contactId = xCursor.getLong(xCursor.getColumnIndex(Data.CONTACT_ID));

                    boolean contains = contactList.contains(contactId);
                    if (contains) {
                        xCursor.moveToNext();
                        continue;
                    }

                    if (InviteFriendsContactAdapter.isLandLine(contactId)) {
                        xCursor.moveToNext();
                        continue;
                    }

                    contactList.add(contactId);
                    if (!isTester) {
                        boolean sameReseller = InnerAPI.getContactsManager().isSameReseller(contactId);

                        if (sameReseller) {
                            xCursor.moveToNext();
                            continue;
                        }
                    }

                    String zkIdentifier = xCursor.getString(xCursor.getColumnIndex("data4"));
                    String display_name_primary = xCursor.getString(xCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String lookUpKey = xCursor.getString(xCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                    allZKInnters.add(contactId);
                    orderedCursor.addRow(new Object[] { contactId, display_name_primary, lookUpKey, zkIdentifier });
                    xCursor.moveToNext();
                }

                if (TextUtils.isEmpty(searchedString)) {
                    mAllZKConatct = allZKInnters;
                }
                mListView.setAdapter(mAdapter);
                if (mDictionaryIndexList != null) {
                    mDictionaryIndexList.setVisibility(View.GONE);
                }
            }
            // The rebuilt cursor replaces the loader's cursor for the rest of the method.
            xCursor = orderedCursor;
        }

        // Only an unclosed cursor is handed to the adapter. The loader owns and closes its cursor,
        // so a copied one is left open for the loader to deliver again. A null or empty result
        // passes through unchanged and empties the list.
        if (xCursor != null && xCursor.isClosed()) {
            xCursor = null;
        }

        mAdapter.swapCursor(xCursor);
        ProgressBarUtil.dismissProgressDialog();
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the adapter's reference to the loader's cursor before the loader releases it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onMove(final int position) {
        // Called by the letter index with a list position; the list jumps to that row.
        mListView.setSelection(position);
    }

    // InviteFriendsContactAdapter.OnListItemActionsListener
    @Override
    public boolean isSelected(long contactId) {
        // Linear scan over the selection list, run for each row the adapter checks.
        return mSelcetedZKConatct.contains(contactId);
    }
}
