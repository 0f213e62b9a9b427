/*
 * Wraps another ListAdapter and inserts non-clickable header rows before given item positions.
 * setSections sorts the sections, gives each its place in the combined list and keys them by that
 * place in a SparseArray. The position methods translate between combined and wrapped positions on
 * every call. An observer on the wrapped adapter keeps mValid up to date, and the combined count
 * is 0 while it is false.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.R;

import java.util.Arrays;
import java.util.Comparator;

public class SimpleSectionedListAdapter extends BaseAdapter {

    /**
     * firstPosition is the wrapped adapter's position the header precedes. sectionedPosition is
     * computed by setSections. The title is stored upper-cased.
     */
    public static class Section {
        int firstPosition;

        int sectionedPosition;

        String title;

        public Section(int firstPosition, String title) {
            this.firstPosition = firstPosition;
            if (title != null) {
                this.title = title.toUpperCase();
            }
        }

        public int getSectionPosition() {
            return sectionedPosition;
        }

        public String getTitle() {
            return title;
        }

    }

    private ListAdapter mBaseAdapter;

    private SparseArray<Section> mSections = new SparseArray<Section>();

    /**
     * Set false when the wrapped adapter becomes empty or is invalidated, which hides the headers
     * as well.
     */
    private boolean mValid = true;

    private LayoutInflater mLayoutInflater;

    public SimpleSectionedListAdapter(Context context, ListAdapter baseAdapter) {

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mBaseAdapter = baseAdapter;
        mBaseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mValid = !mBaseAdapter.isEmpty();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                mValid = false;
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return (mValid ? mBaseAdapter.getCount() + mSections.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return (isSectionHeaderPosition(position) ? mSections.get(position) : mBaseAdapter.getItem(sectionedPositionToPosition(position)));
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index. For example, the second
        // header gets MAX_VALUE-1, which keeps header ids apart from small item ids.
        return (isSectionHeaderPosition(position) ? Integer.MAX_VALUE - mSections.indexOfKey(position) : mBaseAdapter.getItemId(sectionedPositionToPosition(position)));
    }

    @Override
    public int getItemViewType(int position) {
        // Headers take the extra view type added in getViewTypeCount, one past the wrapped
        // adapter's last type.
        return (isSectionHeaderPosition(position) ? getViewTypeCount() - 1 : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)));
    }

    /**
     * Matching ignores case, so callers need not upper-case. Returns -1 when no header has that
     * title.
     */
    public int getSectionPosition(String sectionTitle) {
        for (int i = 0; i < mSections.size(); i++) {

            Section section = mSections.valueAt(i);

            if (section.title != null && section.title.equalsIgnoreCase(sectionTitle)) {

                return section.sectionedPosition;
            }
        }

        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (isSectionHeaderPosition(position)) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.contact_list_item_header, null);
            }

            String title = (mSections.get(position)).title;

            TextView headerView = (TextView) convertView.findViewById(R.id.tvHeader);

            if (!TextUtils.isEmpty(title))
                headerView.setText((mSections.get(position)).title);
            else 
                headerView.setText("");
            return convertView;
        } else {
            return mBaseAdapter.getView(sectionedPositionToPosition(position), convertView, parent);
        }
    }

    @Override
    public int getViewTypeCount() {
        return mBaseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean hasStableIds() {
        return mBaseAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // Only the wrapped adapter decides emptiness, so headers alone never make the list
        // non-empty.
        return mBaseAdapter.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return (isSectionHeaderPosition(position) ? false : mBaseAdapter.isEnabled(sectionedPositionToPosition(position)));
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    /**
     * Adds one for each header whose firstPosition is at or before the item. With headers at 0 and
     * 3, item 3 maps to 3 + 2 = 5.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    /**
     * Subtracts one for each header placed at or before the position. With headers at combined
     * positions 0 and 4, position 5 maps to 5 - 2 = 3, and a header position gives
     * INVALID_POSITION.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {

        if (isSectionHeaderPosition(sectionedPosition)) {
            return ListView.INVALID_POSITION;
        }

        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if ((mSections.valueAt(i)).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    public void setSections(Section[] sections) {
        mSections.clear();

        // This sorts the caller's array in place by firstPosition. The mapping loops rely on the
        // SparseArray ascending order this produces.
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section section1, Section section2) {
                return (section1.firstPosition == section2.firstPosition ? 0 : (section1.firstPosition < section2.firstPosition ? -1 : 1));
            }
        });

        int offset = 0; // offset positions for the sections

        for (Section section : sections) {
            // Each earlier header pushes later ones down by one. For example, firstPositions 0 and
            // 3 become sectionedPositions 0 and 4.
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

}
