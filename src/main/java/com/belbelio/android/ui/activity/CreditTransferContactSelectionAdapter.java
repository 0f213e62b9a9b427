/*
 * Shows a searchable list of contacts, each row with its name and one chosen identifier, plus
 * extra tappable rows for its other Zalteria identifiers. A tap on any of these rows reports that
 * identifier and the contact's name to the OnAdapterListener. Identifier lists and the chosen
 * identifier are cached per contact id in static maps shared by every instance of the adapter.
 * getView fills these caches lazily, and loadContactDetails fills them ahead of time on a
 * background thread. setValues sets both the shown list and the full list, the filter narrows the
 * shown list, and updateOrginals restores it from the full list.
 */
package com.belbelio.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belbelio.android.R;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZKContact;
import com.zalteria.sdk.android.ZKIdentifier;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * CreditTransferContactSelectionAdapter, Adapter for Credit transfer
 * 
 * 
 */
public class CreditTransferContactSelectionAdapter extends BaseAdapter implements Filterable
{
    /**
     * Contacts currently shown. getCount, getItem and getView index into this list, and the
     * filter's background search locks on it.
     */
    private ArrayList<ZKContact> mContacts = new ArrayList<>();
    /**
     * Full list from the last setValues call, kept so that updateOrginals can undo a search.
     */
    private ArrayList<ZKContact> mOrginalContacts = new ArrayList<>();
    private Drawable mFreeThemeIcon;
    /**
     * Identifier list per contact id, static so it is shared by all adapters and lives until
     * clearCache. This map and mIdentifierCache are both guarded by the lock on this map.
     */
    private static HashMap<Long, List<ZKIdentifier>> mIdentifierListCache = new HashMap<Long, List<ZKIdentifier>>();
    /**
     * Identifier chosen for a contact's main row, keyed by contact id. It is read and written only
     * while holding the lock on mIdentifierListCache.
     */
    private static HashMap<Long, ZKIdentifier> mIdentifierCache = new HashMap<Long, ZKIdentifier>();
    private Context mContext;
    private OnAdapterListener mAdapterListener;
    private LayoutInflater mLayoutInflater;

    /**
     * Holds the row's child views so that a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder
    {
        RelativeLayout contactLayout;
        ZalteriaTextView contactNameTv;
        ZalteriaTextView contactNumberTv;
        LinearLayout dynamicLayout;
    }

    /**
     * Receives the identifier and display name of the row the user tapped.
     */
    public interface OnAdapterListener
    {
        void onItemSelected(ZKIdentifier id, String displayName);
    }

    public CreditTransferContactSelectionAdapter(Context context, OnAdapterListener listener)
    {
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mFreeThemeIcon = ThemeUtil.convertThemeDrawable(R.drawable.icon_freephone_white);
        this.mAdapterListener = listener;
    }

    /**
     * A fresh dashed divider is inflated for each use because a view can sit in only one parent.
     */
    private View getDottedDivider()
    {
        return mLayoutInflater.inflate(R.layout.dash_line_view, null);
    }

    /**
     * Builds one extra row for an additional Zalteria identifier. A tap reports that identifier with
     * the contact's display name.
     */
    @SuppressLint("InflateParams")
    private View getSubRow(ZKIdentifier id, String displayName)
    {
        final View view = mLayoutInflater.inflate(R.layout.home_edit_group_sub_row, null);
        final ZalteriaTextView number = (ZalteriaTextView) view.findViewById(R.id.home_edit_group_subrow_number);
        number.setText(id.getValue());
        view.setTag(id);
        view.setOnClickListener(new CreditTransferAdapterClickListener(id, displayName));
        return view;
    }

    /**
     * Captures the identifier and name when the row is bound, so the tap reports the contact that
     * was bound at that moment.
     */
    class CreditTransferAdapterClickListener implements View.OnClickListener
    {
        private ZKIdentifier mIdentifier;
        private String mName;

        public CreditTransferAdapterClickListener(ZKIdentifier identifier, String name)
        {
            this.mIdentifier = identifier;
            this.mName = name;
        }

        @Override
        public void onClick(View v)
        {
            mAdapterListener.onItemSelected(mIdentifier, mName);
        }
    }

    /**
     * Replaces the shown contacts under the mContacts lock, then refreshes the list. A null list
     * leaves it empty.
     */
    private void updateItemForSearch(ArrayList<ZKContact> contacts)
    {
        synchronized (mContacts)
        {
            mContacts.clear();
            if (contacts != null)
                mContacts.addAll(contacts);
        }
        notifyDataSetChanged();
    }

    /**
     * Empties both static caches for every adapter instance, so the next getView reads identifiers
     * from the SDK again.
     */
    public void clearCache()
    {
        synchronized (mIdentifierListCache)
        {
            if (null != mIdentifierCache)
                mIdentifierCache.clear();
            if (null != mIdentifierListCache)
                mIdentifierListCache.clear();
        }
    }

    @Override
    public int getCount()
    {
        return mContacts.size();
    }

    /**
     * Each call returns a new Filter. Android runs performFiltering on a worker thread and
     * publishResults on the UI thread, which is why the search locks mContacts.
     */
    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                ArrayList<ZKContact> contacts = (ArrayList<ZKContact>) results.values;
                updateItemForSearch(contacts);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                final FilterResults filterResults = new FilterResults();
                final ArrayList<ZKContact> tempList = new ArrayList<>();

                // A null or empty constraint skips the search and returns an empty result, which
                // publishResults then shows as an empty list. The search runs over whatever
                // mContacts holds, so a second search narrows the previous result until
                // updateOrginals restores the full list.
                if (constraint != null && constraint.toString().length() > 0)
                {
                    String searchText;
                    searchText = constraint.toString().toLowerCase();
                    synchronized (mContacts)
                    {
                        for (int i = 0; i < mContacts.size(); i++)
                        {
                            final ZKContact contact = mContacts.get(i);
                            // Matching is a case-insensitive substring test on the contact's
                            // toString value. For example, "ann" matches "Joanna".
                            String contactDisp = contact.toString();
                            if ((null != contactDisp) && (contactDisp.toLowerCase().contains(searchText)))
                            {
                                tempList.add(contact);
                            }
                        }
                    }
                }
                filterResults.values = tempList;
                filterResults.count = tempList.size();
                return filterResults;
            }
        };
    }

    @Override
    public Object getItem(int position)
    {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row position serves as the id, so ids change whenever the list is filtered.
        return position;
    }

    /**
     * Binds a row in four steps: reuse or build the holder, get the contact's identifiers from the
     * cache or the SDK, pick the main identifier, then rebuild the sub rows. On a cache miss,
     * readIdentifiersOfContact runs on the thread that calls getView.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        ViewHolder holder = null;
        final ZKContact contact = mContacts.get(position);
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.row_credit_transfer_contact_selcetion, null);
            holder.contactLayout = (RelativeLayout) convertView.findViewById(R.id.home_edit_group_main_row_contact_container);
            holder.contactNameTv = (ZalteriaTextView) convertView.findViewById(R.id.home_edit_group_main_row_contactname);
            holder.contactNumberTv = (ZalteriaTextView) convertView.findViewById(R.id.home_edit_group_subrow_number);
            holder.dynamicLayout = (LinearLayout) convertView.findViewById(R.id.home_edit_group_main_row_dynamiclayout);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        List<ZKIdentifier> arrayList;
        synchronized (mIdentifierListCache)
        {
            arrayList = mIdentifierListCache.get(contact.getContactId());
            if (null == arrayList)
            {
                arrayList = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact);
                mIdentifierListCache.put(contact.getContactId(), arrayList);
            }
        }
        // A contact with a null or empty identifier list takes the else branch and gets a row that
        // cannot be tapped.
        if ((arrayList != null) && (arrayList.size()) > 0)
        {
            ZKIdentifier number;
            synchronized (mIdentifierListCache)
            {
                number = mIdentifierCache.get(contact.getContactId());
                if (number == null)
                {
                    // A Zalteria user shows their first Zalteria identifier. Anyone else, or a Zalteria user
                    // with none flagged, falls back to the first identifier. For example, [mobile,
                    // zalteria1, zalteria2] gives zalteria1 for a Zalteria user and mobile otherwise.
                    if (contact.isZalteriaUser())
                    {
                        for (int i = 0; i < arrayList.size(); i++)
                        {
                            if (arrayList.get(i).isZalteria())
                            {
                                number = arrayList.get(i);
                                break;
                            }
                        }
                        mIdentifierCache.put(contact.getContactId(), number);
                    }
                    if (number == null)
                    {
                        number = arrayList.get(0);
                        mIdentifierCache.put(contact.getContactId(), number);
                    }
                }
            }
            // The chosen identifier is stored as the row's tag, and it is also given to the click
            // listener.
            holder.contactLayout.setTag(number);
            holder.contactNameTv.setText(contact.getDisplayName());
            holder.contactNumberTv.setText(number.getValue());
            // A recycled row may still hold another contact's sub rows, so they are removed before
            // new ones are added.
            holder.dynamicLayout.removeAllViews();
            holder.contactLayout.setOnClickListener(new CreditTransferAdapterClickListener(number, contact.getDisplayName()));
            if (arrayList.size() > 0)
            {
                // Index 0 is skipped, and only Zalteria identifiers get a sub row, each preceded by a
                // dashed divider.
                for (int i = 1; i < arrayList.size(); i++)
                {
                    if (arrayList.get(i).isZalteria())
                    {
                        holder.dynamicLayout.addView(getDottedDivider());
                        holder.dynamicLayout.addView(getSubRow(arrayList.get(i), contact.getDisplayName()));
                    }
                }
            }
        }
        else
        {
            // Every field is reset so that a recycled row keeps nothing from its previous contact.
            // The null click listener makes the row inert.
            holder.contactLayout.setTag(null);
            holder.contactNameTv.setText(contact.getDisplayName());
            holder.contactNumberTv.setText("");
            holder.dynamicLayout.removeAllViews();
            holder.contactLayout.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * LoadContactDetailAsyncTask, Asynctask that will get list of contacts and
     * identifiers
     * 
     */
    private class LoadContactDetailAsyncTask extends AsyncTask<Void, Void, Void>
    {

        /**
         * Fills both caches ahead of time for every contact returned by queryAllFreeContacts,
         * using the same selection rule as getView. Contacts already in mIdentifierListCache are
         * skipped completely.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            final Cursor cursor = ZalteriaSDK.getContactsManager().queryAllFreeContacts();
            if (cursor == null)
            {
                return null;
            }
            try
            {
                // The cursor is moved by position for each index from 0 to getCount minus 1, and
                // each row is turned into a ZKContact by the SDK.
                for (int _idx = 0; _idx < cursor.getCount(); _idx++)
                {
                    cursor.moveToPosition(_idx);
                    final ZKContact contact = ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);
                    // The lock is taken once per contact rather than around the whole loop, so
                    // getView on the UI thread can get in between contacts.
                    synchronized (mIdentifierListCache)
                    {
                        List<ZKIdentifier> identifiers = mIdentifierListCache.get(contact.getContactId());
                        if (identifiers == null)
                        {
                            identifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact);
                            mIdentifierListCache.put(contact.getContactId(), identifiers);
                        }
                        else
                        {
                            // contact details already there, nothing to do
                            continue;
                        }
                        if ((identifiers != null) && (identifiers.size()) > 0)
                        {
                            ZKIdentifier number = mIdentifierCache.get(contact.getContactId());
                            // Same selection rule as getView: the first Zalteria identifier for Zalteria users,
                            // otherwise the first identifier.
                            if (number == null)
                            {
                                if (contact.isZalteriaUser())
                                {
                                    for (int i = 0; i < identifiers.size(); i++)
                                    {
                                        if (identifiers.get(i).isZalteria())
                                        {
                                            number = identifiers.get(i);
                                            break;
                                        }
                                    }
                                    mIdentifierCache.put(contact.getContactId(), number);
                                }
                                if (number == null)
                                {
                                    number = identifiers.get(0);
                                    mIdentifierCache.put(contact.getContactId(), number);
                                }

                            }
                        }
                    }
                }
            }
            finally
            {
                // Runs even if reading a contact throws, so the cursor is always released.
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Starts the background fill and returns at once. The adapter is not notified when the task
     * ends, so rows pick up cached values the next time getView runs.
     */
    public void loadContactDetails()
    {
        new LoadContactDetailAsyncTask().execute();
    }

    /**
     * Copies the caller's elements into both lists under the lock, so later changes to the
     * caller's list do not reach the adapter.
     */
    public void setValues(ArrayList<ZKContact> zkContacts)
    {
        synchronized (mContacts)
        {
            mContacts.clear();
            mOrginalContacts.clear();
            if (null != zkContacts)
            {
                mContacts.addAll(zkContacts);
                mOrginalContacts.addAll(zkContacts);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Restores the full list after a search. If the full list is empty, the shown list is left
     * empty too.
     */
    public void updateOrginals()
    {
        synchronized (mContacts)
        {
            mContacts.clear();
            if ((null != mOrginalContacts) && (mOrginalContacts.size() > 0))
            {
                mContacts.addAll(mOrginalContacts);
            }
        }
        notifyDataSetChanged();
    }

}
