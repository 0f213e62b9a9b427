/*
 * Adds SectionIndexer support to AdapterWrapper by forwarding each section query unchanged to the
 * wrapped adapter. This lets list fast-scroll section lookups reach it.
 */
package com.belbelio.android.stickylist;

import android.content.Context;
import android.widget.SectionIndexer;

/**
 * Forwards SectionIndexer calls to the wrapped StickyListHeadersAdapter, which must implement SectionIndexer.
 */
class SectionIndexerAdapterWrapper extends AdapterWrapper implements SectionIndexer {

    final SectionIndexer mSectionIndexerDelegate;

    SectionIndexerAdapterWrapper(Context context, StickyListHeadersAdapter delegate) {
        super(context, delegate);
        // The cast runs once, here; a delegate without SectionIndexer fails at construction with
        // ClassCastException, not on its first query.
        mSectionIndexerDelegate = (SectionIndexer) delegate;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mSectionIndexerDelegate.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionIndexerDelegate.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mSectionIndexerDelegate.getSections();
    }
}
