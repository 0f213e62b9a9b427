/*
 * Lets the user pick a contact to transfer credit to. A loader queries the SDK for free contacts
 * on a background thread, and onLoadFinished turns the cursor rows into ZKContact objects for the
 * adapter. The search box filters the adapter's data in memory as the text changes. Picking a
 * contact opens the credit transfer screen with that contact's name and identifier value. A local
 * broadcast on INTENT_FILTER_CLOSE_SCREEN finishes the host activity; the receiver is registered
 * in onAttach and unregistered in onDetach.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.R;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.CreditTransferContactSelectionAdapter;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKContactsManager;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;

public class CreditTransferContactSelectionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, CreditTransferContactSelectionAdapter.OnAdapterListener {
    private static final String TAG = CreditTransferContactSelectionFragment.class.getSimpleName();

    public CreditTransferContactSelectionAdapter mAdapter;
    private ZalteriaEditText mSearchView;
    private ListView mListView;
    /**
     * Action of the local broadcast that closes this screen, matched by the receiver registered in
     * onAttach.
     */
    public static final String INTENT_FILTER_CLOSE_SCREEN = "intent_filter_close_screen";

    private static final int LOADER_ID_ALL_CONTACTS = 1;
    private static final int LOADER_ID_SEARCH = 2;

    private ZalteriaButton mCancelButton;

    /**
     * The loader id selects the SDK query. The search text is used only for LOADER_ID_SEARCH, and
     * an unknown id yields a null cursor.
     */
    private static class ContactCursorLoader extends CursorLoader {

        private int id;
        private String mSearch;

        public ContactCursorLoader(int id, Context context, String searchText) {
            super(context);
            this.id = id;
            this.mSearch = searchText;
        }

        public ContactCursorLoader(int id, Context context) {
            super(context);
            this.id = id;
        }

        @Override
        public Cursor loadInBackground() {
            switch (id) {
                case LOADER_ID_ALL_CONTACTS:
                    return ZalteriaSDK.getContactsManager().queryAllFreeContacts();
                case LOADER_ID_SEARCH:
                    return ZalteriaSDK.getContactsManager().queryContactsMatchingName(ZKContactsManager.ContactsFilterType.ZKUser, mSearch);
                default:
                    return null;
            }
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credit_transfer_contact_selection, null);
        mSearchView = (ZalteriaEditText) view.findViewById(R.id.search_edittext);
        mListView = (ListView) view.findViewById(R.id.list);
        mAdapter = new CreditTransferContactSelectionAdapter(mActivity, this);
        // The adapter loads its contact details before being attached to the list.
        mAdapter.loadContactDetails();
        mListView.setAdapter(mAdapter);
        mListView.setTextFilterEnabled(true);
        mCancelButton = (ZalteriaButton) view.findViewById(R.id.btn_cancel);
        // The cancel button starts hidden and is shown only once the search box holds text.
        mCancelButton.setVisibility(View.GONE);
        return view;
    }

    private void hideKeyBoard() {
            InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Calls that neither removed nor inserted characters are ignored, such as
                // setText("") on an already empty box.
                if (count == 0 && before == 0) {
                    return;
                }
                // The cancel button is hidden when the search box is empty and shown while it
                // holds text.
                if (s.length() == 0) {
                    if (mCancelButton.getVisibility() == View.VISIBLE) {
                        mCancelButton.setVisibility(View.GONE);
                    }
                }else if (mCancelButton.getVisibility() == View.GONE) {
                    mCancelButton.setVisibility(View.VISIBLE);
                }
                // The text is trimmed before filtering, so "  ann " filters on "ann".
                // Whitespace-only text restores the unfiltered list.
                if (s.toString().trim().length() > 0) {
                    mAdapter.getFilter().filter(s.toString().trim());
                } else {
                    mAdapter.updateOrginals();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the watcher, which restores the unfiltered list
                // when the box held text.
                mSearchView.setText("");
                mCancelButton.setVisibility(View.GONE);
                hideKeyBoard();
                mListView.setVisibility(View.VISIBLE);
                mListView.requestFocus();
            }
        });
        initData();
    }

    private void initData() {
        // initLoader reuses an existing loader with this id and delivers its last result, so a
        // recreated view does not start a fresh query.
        getLoaderManager().initLoader(LOADER_ID_ALL_CONTACTS, null, this);
    }
    /**
     * The receiver registered here stays active until onDetach unregisters it, which keeps
     * registration and removal paired per attachment.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mLayoutInflater = LayoutInflater.from(activity);
        // Register for broadcast to finish activity
        LocalBroadcastManager.getInstance(activity).registerReceiver(TransferCompleteListener, new IntentFilter(INTENT_FILTER_CLOSE_SCREEN));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only if onCreateView ran, hence the null check before its cache is
        // cleared.
        if (mAdapter != null) {
            mAdapter.clearCache();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_ALL_CONTACTS:
                return new ContactCursorLoader(id, mActivity);
            case LOADER_ID_SEARCH:
                // The search text is read at the moment the loader is created, not when the query
                // runs.
                String searchText = mSearchView.getText().toString();
                return new ContactCursorLoader(id, mActivity, searchText);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each row is read by position, and rows for which readContactFromCursor returns null are
        // skipped. A null or empty cursor hands an empty list to the adapter, which clears it.
        ArrayList<ZKContact> contacts = new ArrayList<ZKContact>();
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    ZKContact contact = ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);
                    if (contact != null) {
                        contacts.add(contact);
                    }
                }
            }
        }
        mAdapter.setValues(contacts);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onItemSelected(ZKIdentifier contactId, String name) {
        Intent intent;
        intent = SimpleDefaultActivity.getIntent(getActivity(), DefaultScreenResolver.ID_CREDIT_TRANSFER);
        // The transfer screen receives the display name and the raw value of the contact
        // identifier through CreditTransferFragment's argument bundle.
        intent.putExtras(CreditTransferFragment.getBundle(name, contactId.getValue()));
        startActivity(intent);
    }

    /**
     * Finishes the host activity when a transfer-complete broadcast arrives, closing the selection
     * screen.
     */
    private BroadcastReceiver TransferCompleteListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ZVLog.d("MM", "Broadcast received to close the screen");
            getActivity().finish();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(TransferCompleteListener);
    }
}
