package com.belbelio.android.stickylist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A list adapter whose items are grouped under headers.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    /** Return the same header ID for all list items that should be in the same group. */
    public abstract long getHeaderId(int position);

    /** Return a view that uniquely represents a group that a list item should appear in. */
    public abstract View getHeaderView(int position, View convertView, ViewGroup parent);
}
