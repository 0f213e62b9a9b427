/*
 * Shows a phone-contacts picker whose row tap sends the chosen contact into a chat, or first
 * creates the chat from the given participants and then opens it. Arguments built by either
 * getBundle are read in onAttach, which starts the loader for the chosen screen before any view
 * exists. Each loader queries the contacts manager on a background thread, and onLoadFinished
 * hands the cursor to the row adapter, wrapping it in a lettered section adapter when there are
 * more than 30 rows. Typing in the search box swaps the screen loader for a search loader, and a
 * local new-contact broadcast restarts the screen loader.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.ui.adapter.SimpleSectionedListAdapter;
import com.belbelio.android.util.ChatUtil;
import com.belbelio.android.util.MessageUtils;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.FastSearchListView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.jaltebex.VykeApplication;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKContactsManager;
import com.zalteria.sdk.android.ZKParticipant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives loader callbacks for the contact cursor and jump requests from the alphabet index strip
 * beside the list.
 */
public class ShareContactFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, FastSearchListView.OnListSectionListener {

    /**
     * Picks which contact set is loaded, which query the search runs, and which cursor reader
     * turns rows into contacts (INTERNATIONAL uses its own reader).
     */
    public enum SHARE_CONTACT_SCREEN 
    {
        ALL,
        INTERNATIONAL,
        FREE
    }
    
    
    private LinearLayout mSearchLayout;
    private ZalteriaEditText mSearchView;
    private FastSearchListView mDictionaryIndexList;
    private ZalteriaButton mCancelButton;
    private TextView mViewStubText;
    private TextView mViewStubProgress;
    private ListView mZalteriaListView;
    private View mGrayedOutView;
    /**
     * Null when no arguments were given, in which case initdata and resetData start no loader.
     */
    private SHARE_CONTACT_SCREEN mCurrentScreen;
    /**
     * Last non-empty cursor delivered to onLoadFinished; the Cancel button checks its row count to
     * choose between the sectioned and the plain adapter.
     */
    private Cursor mContactCursor;
    /** adapter for the display of contacts list */
    private ContactsListAdapter mContactAdapter;
    /**
     * Wraps mContactAdapter and adds letter headers; it is set on the list only when a load
     * returns more than 30 rows.
     */
    private SimpleSectionedListAdapter mParentAdapter;

    private static final int LOADER_ID_ALL_CONTACTS = 1;
    private static final int LOADER_ID_FREE_CONTACTS = 2;
    private static final int LOADER_ID_INTERNATIONAL_CONTACTS = 3;
    private static final int LOADER_ID_SEARCH_CONTACTS = 5;

    /**
     * Chat that receives the shared contact; -1 when the argument is absent, and replaced by the
     * new chat's id when mForNewMsg is set.
     */
    private long mChatId;

    /**
     * Members handed to the chat-creation call when a tap must first create a chat.
     */
    private ArrayList<ZKParticipant> participants;

    private boolean mForNewMsg;

    /**
     * Labels of the 27 index-strip entries; the final "#" is also where out-of-range section
     * numbers are clamped.
     */
    private static final String[] DICTIONARY_INDEX = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
            "X", "Y", "Z", "#"};




    private static final String INTENT_TITLE = "title";

    private static final String INTENT_SCREEN = "screen";
    private static final String INTENT_CHAT_ID = "chat_id";
    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";

    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";

    /**
     * Keys here must match the ones onAttach reads; the participant list goes in as a Serializable
     * and comes back out the same way.
     */
    public static Bundle getBundle(final String title, final SHARE_CONTACT_SCREEN screen , long chatId, boolean forNewMsg, ArrayList<ZKParticipant> participants) {
        Bundle args = new Bundle();
        args.putString(INTENT_TITLE, title);
        args.putLong(INTENT_CHAT_ID,chatId);
        args.putSerializable(INTENT_SCREEN, screen);
        args.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        args.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return args;
    }

    /**
     * Reloads the current screen's contacts so a contact added elsewhere shows up without leaving
     * the screen.
     */
    BroadcastReceiver mZalteriaNewContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetData();
        }
    };

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Uses restartLoader, unlike initdata, so any cached cursor for the screen is discarded and
     * the query runs again.
     */
    private void resetData() {
        if (mCurrentScreen == SHARE_CONTACT_SCREEN.ALL) {
            getLoaderManager().restartLoader(LOADER_ID_ALL_CONTACTS, null, this);
        } else if (mCurrentScreen == SHARE_CONTACT_SCREEN.FREE) {
            getLoaderManager().restartLoader(LOADER_ID_FREE_CONTACTS, null, this);
        } else if (mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL) {
            getLoaderManager().restartLoader(LOADER_ID_INTERNATIONAL_CONTACTS, null, this);
        }
    }

    /**
     * initLoader reuses an existing loader with the same id and its last result if there is one,
     * so a retained fragment that is reattached does not query again.
     */
    public  void initdata()
    {
        if (mCurrentScreen == SHARE_CONTACT_SCREEN.ALL) {
            getLoaderManager().initLoader(LOADER_ID_ALL_CONTACTS, null, this);
        } else if (mCurrentScreen == SHARE_CONTACT_SCREEN.FREE) {
            getLoaderManager().initLoader(LOADER_ID_FREE_CONTACTS, null, this);
        } else if (mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL) {
            getLoaderManager().initLoader(LOADER_ID_INTERNATIONAL_CONTACTS, null, this);
        }

    }



    public ShareContactFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and unregistered in onDetach, so broadcasts are received only while the
        // fragment is attached.
        IntentFilter newContactFilter = new IntentFilter("com.belbelio._new_contact");
        LocalBroadcastManager.getInstance(VykeApplication.getApplication()).registerReceiver(mZalteriaNewContactReceiver, newContactFilter);
        Bundle bundle = getArguments();
        if(bundle!=null){

            mCurrentScreen = (SHARE_CONTACT_SCREEN)bundle.getSerializable(INTENT_SCREEN);
            mChatId=bundle.getLong(INTENT_CHAT_ID,-1);
            mForNewMsg=bundle.getBoolean(INTENT_FOR_NEW_MSG,false);
            participants= (ArrayList) bundle.getSerializable(INTENT_FOR_PARTICIPANTS);
        }
        // Runs before onCreateView, so the first result can arrive before the list exists;
        // onLoadFinished returns early while mZalteriaListView is null.
        initdata();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this instance, with its fields and loaders, across configuration changes instead
        // of recreating it.
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null if the fragment has already been detached, since onDetach clears mActivity.
        final Activity activity = mActivity;
        if (activity == null)
            return null;

        switch (id) {
            case LOADER_ID_ALL_CONTACTS:
                return new ContactCursorLoader(LOADER_ID_ALL_CONTACTS, activity);
            case LOADER_ID_FREE_CONTACTS:
                return new ContactCursorLoader(LOADER_ID_FREE_CONTACTS, activity);
            case LOADER_ID_INTERNATIONAL_CONTACTS:
                return new ContactCursorLoader(LOADER_ID_INTERNATIONAL_CONTACTS, activity);
            case LOADER_ID_SEARCH_CONTACTS:
                // The search text is read once here, when the loader is created, so every edit
                // must restart the loader to search for the new text.
                String searchString = mSearchView.getText().toString();
                return new ContactCursorLoader(LOADER_ID_SEARCH_CONTACTS, searchString, mActivity, mCurrentScreen);
        }
        // Reached for id 0, which onTextChanged uses when no screen is set.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.share_contact_view, null);
        mSearchView = (ZalteriaEditText) v.findViewById(R.id.search_edittext);
        mCancelButton = (ZalteriaButton) v.findViewById(R.id.btn_cancel);
        mSearchLayout=(LinearLayout) v.findViewById(R.id.searchView);
        mZalteriaListView = (ListView) v.findViewById(R.id.contact_screen_list);
        mDictionaryIndexList = (FastSearchListView) v.findViewById(R.id.list_dictionary);
        mGrayedOutView=v.findViewById(R.id.list_gray);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(VykeApplication.getApplication()).unregisterReceiver(mZalteriaNewContactReceiver);
        if (mActivity != null) {
            mActivity = null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor from the adapter before the loader closes it.
        mContactAdapter.swapCursor(null);
    }

    /**
     * Called from the index strip with a list position, presumably one returned by
     * DictionaryAdapter.getPositionForSection.
     */
    @Override
    public void onMove(int x) {
        this.mZalteriaListView.setSelection(x);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with no cursor; rows appear only once onLoadFinished swaps one in.
        mContactAdapter=new ContactsListAdapter(mActivity,null,true);
        mParentAdapter = new SimpleSectionedListAdapter(mActivity, mContactAdapter );
        mDictionaryIndexList.setAdapter(new DictionaryAdapter(mActivity, 0));
        // The strip reports taps back through onMove.
        mDictionaryIndexList.setListSeectionListoner(this);
        // Needs the list view found in onCreateView, so it must stay after that has run.
        initViewStub(view);
        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focus gained enters search mode: Cancel appears, the list is dimmed and the
                // letter strip is hidden; losing focus changes nothing here.
                if (b) {
                    mCancelButton.setVisibility(View.VISIBLE);
                    mGrayedOutView.setVisibility(View.VISIBLE);
                    mDictionaryIndexList.setVisibility(View.GONE);
                }
            }
        });
        mSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                //if no change in text then return

                if(count==0 && before == 0){
                    return;
                }

                int adapterId;
                LoaderManager manager = getLoaderManager();

                // Clearing the text goes back to the screen's own loader; for example deleting the
                // last letter of "a" gives an empty string and restarts the ALL, FREE or
                // INTERNATIONAL loader.
                if (TextUtils.isEmpty(s)) {
                    if (mCurrentScreen == SHARE_CONTACT_SCREEN.ALL) {
                        adapterId = LOADER_ID_ALL_CONTACTS;
                    } else if (mCurrentScreen == ShareContactFragment.SHARE_CONTACT_SCREEN.FREE) {
                        adapterId = LOADER_ID_FREE_CONTACTS;
                    } else if (mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL) {
                        adapterId = LOADER_ID_INTERNATIONAL_CONTACTS;
                    } else {
                        adapterId = 0;
                    }
                    mGrayedOutView.setVisibility(View.VISIBLE);
                } else {
                    adapterId = LOADER_ID_SEARCH_CONTACTS;
                    mGrayedOutView.setVisibility(View.GONE);
                }

                // Restarting under the fixed search id replaces the previous search loader, so
                // only the latest text's result is delivered.
                manager.restartLoader(adapterId, null, ShareContactFragment.this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the text also fires onTextChanged, which restarts the screen loader.
                mSearchView.setText("");
                mCancelButton.setVisibility(View.GONE);
                hideKeyBoard();
                if (mViewStubText.getVisibility() == View.VISIBLE)
                    mViewStubText.setVisibility(View.GONE);
                // Uses the same more-than-30-rows threshold as onLoadFinished so the adapter and
                // letter strip match what a fresh load would show.
                if (mContactCursor != null && !mContactCursor.isClosed() && mContactCursor.getCount() > 30) {
                    mDictionaryIndexList.setVisibility(View.VISIBLE);
                    mZalteriaListView.setAdapter(mParentAdapter);
                } else {
                    mDictionaryIndexList.setVisibility(View.GONE);
                    mZalteriaListView.setAdapter(mContactAdapter);
                }
                mZalteriaListView.setVisibility(View.VISIBLE);
                mZalteriaListView.requestFocus();
                mGrayedOutView.setVisibility(View.GONE);
            }
        });
    }
    public void resetSearch() {
        // Any of these views may still be null if this is called before onCreateView.
        if(mCancelButton!=null && mSearchView!=null && mGrayedOutView!=null )
        {    hideKeyBoard();
            mSearchView.setText("");
            mGrayedOutView.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Returns when the list view has not been created yet, or when both the message view and
        // the activity are gone.
        if (mZalteriaListView == null || (mViewStubText == null && mActivity == null))
            return;
        if (mViewStubProgress != null)
            mViewStubProgress.setVisibility(View.GONE);

        if (cursor != null && cursor.getCount() > 0) {
            mViewStubText.setVisibility(View.GONE);


            // Sections and the letter strip are used only when there are more than 30 rows;
            // smaller lists use the plain adapter.
            if (cursor.getCount() > 30) {
                if (mParentAdapter != null) {
                    List<SimpleSectionedListAdapter.Section> section = new ArrayList<SimpleSectionedListAdapter.Section>();

                    // Walks every row once, starting a section whenever a name's first character
                    // differs, ignoring case, from the previous named row; for example "Anna",
                    // "adam", "Bob" at rows 0 to 2 give sections "A" at 0 and "B" at 2.
                    cursor.moveToFirst();
                    String name = "";
                    while (!cursor.isAfterLast()) {
                        String firstLetter = "";
                        ZKContact contact=null;

                        // The reader must match the screen's query, since international rows are
                        // read with their own reader.
                        if (mCurrentScreen==SHARE_CONTACT_SCREEN.INTERNATIONAL)
                            contact = InnerAPI.getContactsManager().readIntlContactFromCursor(cursor);
                        else
                            contact = ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);

                        if (contact==null)
                        {
                            // Rows that yield no contact or have no display name are skipped and
                            // leave the previous letter unchanged.
                            cursor.moveToNext();
                            continue;
                        }
                        String disName=contact.getDisplayName();

                        if (!TextUtils.isEmpty(disName)) {
                            firstLetter = String.valueOf(disName.charAt(0));
                        } else {
                            cursor.moveToNext();
                            continue;
                        }
                        if (firstLetter != null) {
                            if (!firstLetter.equalsIgnoreCase(name)) {
                                // The section's position is the cursor row index, so it points
                                // into the wrapped adapter's own row numbering.
                                section.add(new SimpleSectionedListAdapter.Section(cursor.getPosition(),
                                        firstLetter));
                            }
                            name = firstLetter;
                        }
                        cursor.moveToNext();
                    }
                    SimpleSectionedListAdapter.Section[] sections = new SimpleSectionedListAdapter.Section[section.size()];
                    mParentAdapter.setSections(section.toArray(sections));
                    mZalteriaListView.setAdapter(mParentAdapter);
                    if (mDictionaryIndexList != null)
                        mDictionaryIndexList.setVisibility(View.VISIBLE);
                } else {
                    if (mContactAdapter != null)
                        mZalteriaListView.setAdapter(mContactAdapter);
                    if (mDictionaryIndexList != null)
                        mDictionaryIndexList.setVisibility(View.GONE);
                }

            } else {
                if (mContactAdapter != null)
                    mZalteriaListView.setAdapter(mContactAdapter);
                if (mDictionaryIndexList != null)
                    mDictionaryIndexList.setVisibility(View.GONE);
            }
            // Only non-empty cursors are kept; an empty result leaves the previous one in place
            // for the Cancel button.
            mContactCursor = cursor;

        } else {

            if (mDictionaryIndexList != null)
                mDictionaryIndexList.setVisibility(View.GONE);
        }

        // After any search result the message text is made visible with the no-results string.
        if (loader != null && loader.getId() == LOADER_ID_SEARCH_CONTACTS) {
            mViewStubText.setVisibility(View.VISIBLE);
            mViewStubText.setText(Utility.getStringResource(R.string.CONTACTS_search_no_results));
        }

        if (mContactAdapter != null)
            mContactAdapter.swapCursor(cursor);
    }

    /**
     * A static nested class, so it keeps no reference to the fragment; the id chosen at
     * construction decides which query runs.
     */
    private static class ContactCursorLoader extends CursorLoader {
        private int id;
        private String searchText;

        private SHARE_CONTACT_SCREEN currentScreen;

        /**
         * Used for the three screen loaders, which need no search text or screen.
         */
        public ContactCursorLoader(int id, Context context) {
            super(context);
            this.id = id;
        }

        public ContactCursorLoader(int id, String searchText, Context act, SHARE_CONTACT_SCREEN currentScreen) {
            super(act);
            this.id = id;
            this.searchText = searchText;
            this.currentScreen = currentScreen;
        }

        @Override
        public Cursor loadInBackground() {
            switch (id) {
                case LOADER_ID_ALL_CONTACTS:
                    // Each query runs on the loader's background thread, not the UI thread.
                    return ZalteriaSDK.getContactsManager().queryContacts();
                case LOADER_ID_FREE_CONTACTS:
                    return ZalteriaSDK.getContactsManager().queryAllFreeContacts();
                case LOADER_ID_INTERNATIONAL_CONTACTS:
                    return InnerAPI.getContactsManager().queryInternationalContacts();
                case LOADER_ID_SEARCH_CONTACTS:
                    // The search mirrors the screen being shown: international contacts, only
                    // users of the user filter type for FREE, otherwise any name match.
                    if (this.currentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL) {
                        return InnerAPI.getContactsManager().queryInternationalContacts(searchText);
                    } else if (this.currentScreen == SHARE_CONTACT_SCREEN.FREE) {
                        return ZalteriaSDK.getContactsManager().queryContactsMatchingName(ZKContactsManager.ContactsFilterType.ZKUser, searchText);
                    } else {
                        return ZalteriaSDK.getContactsManager().queryContactsMatchingName(searchText);
                    }
            }
            // An id that matches no case yields a null cursor.
            return null;
        }
    }

    

    /**
     * Builds each row from the cursor row the adapter is positioned on.
     */
    private class ContactsListAdapter extends CursorAdapter {

        public ContactsListAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ZKContact mContact=null;

            // Must use the same reader choice as onLoadFinished, or international rows would be
            // read with the wrong reader.
            if(mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL ){
                mContact=  InnerAPI.getContactsManager().readIntlContactFromCursor(cursor);
            }else{
                mContact=ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);
            }
            TextView name = (TextView) view.findViewById(R.id.tvContactName);
            name.setText(mContact.getDisplayName());
            // A new listener is attached on every bind because recycled row views would otherwise
            // keep an earlier row's contact.
            OnRowItemClickListener onRowItemClickListener = new OnRowItemClickListener(mContact);
            view.setOnClickListener(onRowItemClickListener);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.share_contact_list_row, null);
        }

    }

    private class OnRowItemClickListener implements View.OnClickListener {
        private ZKContact mContact;

        public OnRowItemClickListener(ZKContact contact) {
            this.mContact = contact;
        }

        @Override
        public void onClick(View v) {

            // For a new message, the chat is created first; a negative id means creation failed,
            // and the tap then sends nothing and the screen stays open.
            if(mForNewMsg){
                mChatId=ChatUtil.createChat(participants,mActivity,false);
                if(mChatId<0)
                    return;
            }

            MessageUtils utils=new MessageUtils(mChatId);
            // The contact goes into the message by its lookup key only.
            utils.setContact(mContact.getLookupKey());
            utils.sendMessage();

            if(mForNewMsg){
                // The caller gets RESULT_OK and the new conversation is opened before this screen
                // closes; for an existing chat the screen just closes.
                mActivity.setResult(Activity.RESULT_OK);
                ChatUtil.openConversationPage(mActivity,mChatId);
            }
            mActivity.finish();

        }
    }

    /**
     * Serves the fixed letter list to the index strip and maps a section number to a list position
     * through the sectioned adapter.
     */
    private class DictionaryAdapter extends ArrayAdapter<String> implements SectionIndexer {

        public DictionaryAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public String getItem(int position) {
            // Reads from the static array rather than the adapter's own item list, which stays
            // empty because the constructor passes none.
            return DICTIONARY_INDEX[position];
        }

        @Override
        public int getCount() {
            return DICTIONARY_INDEX.length;
        }

        @Override
        public int getPositionForSection(int section) {
            int index = section;
            // Clamps the section number into the array; for example 30 becomes 26 ("#") and -2
            // becomes 0 ("A").
            if (section >= DICTIONARY_INDEX.length - 1) {
                index = DICTIONARY_INDEX.length - 1;
            } else if (section < 0) {
                index = 0;
            }
            // Depends on mParentAdapter, which is created in onViewCreated, so this must only run
            // after the view exists.
            return mParentAdapter.getSectionPosition(DICTIONARY_INDEX[index]);
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return DICTIONARY_INDEX;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Reuses a recycled row when one is given and otherwise inflates the row layout;
            // nothing is set on it here.
            if (convertView == null) {
                v = View.inflate(mActivity, R.layout.contacts_dictionary_row, null);
            } else {
                v = convertView;
            }
            return v;
        }

    }

    /**
     * Must run after onCreateView has assigned mZalteriaListView. The progress text stays visible
     * until the first load finishes, and the message text starts hidden.
     */
    private void initViewStub(View view) {
        ViewStub vs = (ViewStub) view.findViewById(android.R.id.empty);
        View vsv = vs.inflate();
        mViewStubProgress = (TextView) vsv.findViewById(R.id.contact_screen_viewstub_progress);
        mViewStubText = (TextView) vsv.findViewById(R.id.contact_screen_viewstub_text);
        mZalteriaListView.setEmptyView(vs);
        mViewStubText.setVisibility(View.GONE);


    }

    /**
     * Same as the five-argument getBundle, with the title fixed to the "all" section string and
     * the screen fixed to ALL.
     */
    public static Bundle getBundle(long chatId, boolean forNewMsg, ArrayList<ZKParticipant> participants) {

        Bundle args = new Bundle();
        args.putString(INTENT_TITLE, Utility.getStringResource(R.string.CONTACTS_section_all_button));
        args.putLong(INTENT_CHAT_ID,chatId);
        args.putSerializable(INTENT_SCREEN,SHARE_CONTACT_SCREEN.ALL);
        args.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        args.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return args;
    }
}
