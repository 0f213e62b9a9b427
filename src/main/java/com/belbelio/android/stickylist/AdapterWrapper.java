package com.belbelio.android.stickylist;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Adapter that ZalteriaHeadersListView puts in front of a StickyListHeadersAdapter. Each row is
 * the delegate's item view, with the group's header view above it when the row is the first of
 * its group (position 0, or a header id different from the row before).
 */
class AdapterWrapper extends BaseAdapter {

    final StickyListHeadersAdapter mDelegate;
    private final Context mContext;

    AdapterWrapper(Context context, StickyListHeadersAdapter delegate) {
        mContext = context;
        mDelegate = delegate;
    }

    /**
     * True when the row at this position starts a new group and so carries the header.
     */
    boolean isFirstInGroup(int position) {
        return position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1);
    }

    /**
     * The delegate's header view for the group of this position, for drawing it pinned at the
     * top of the list.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent) {
        return mDelegate.getHeaderView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return mDelegate.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mDelegate.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mDelegate.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mDelegate.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mDelegate.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mDelegate.isEnabled(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mDelegate.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mDelegate.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return mDelegate.isEmpty();
    }

    /**
     * Observers register with the delegate, so its notifyDataSetChanged reaches the list.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDelegate.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDelegate.unregisterDataSetObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        if (mDelegate instanceof BaseAdapter) {
            ((BaseAdapter) mDelegate).notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WrapperView wrapper = convertView instanceof WrapperView ? (WrapperView) convertView : new WrapperView(mContext);
        View item = mDelegate.getView(position, wrapper.mItem, wrapper);
        View header = null;
        if (isFirstInGroup(position)) {
            header = mDelegate.getHeaderView(position, wrapper.mHeader, wrapper);
        }
        wrapper.update(item, header);
        return wrapper;
    }

    /**
     * A row: the optional header on top of the item.
     */
    static class WrapperView extends LinearLayout {

        View mItem;
        /**
         * The last header view this row showed; kept while hidden so the next one can reuse it.
         */
        View mHeader;

        WrapperView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        /**
         * Shows the item, under the header when one is given.
         */
        void update(View item, View header) {
            removeAllViews();
            if (header != null) {
                mHeader = header;
                detach(header);
                addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            detach(item);
            addView(item, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mItem = item;
        }

        private static void detach(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }
}
