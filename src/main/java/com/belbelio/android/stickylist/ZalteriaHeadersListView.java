package com.belbelio.android.stickylist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView for a StickyListHeadersAdapter: every group of rows starts with its header, and the
 * header of the group at the top stays pinned to the top of the list while its rows scroll under
 * it, until the next group's header pushes it up.
 */
public class ZalteriaHeadersListView extends ListView {

    private AdapterWrapper mAdapterWrapper;
    private View mStickyHeader;
    private long mStickyHeaderId = -1;
    private int mStickyHeaderPosition = -1;

    public ZalteriaHeadersListView(Context context) {
        super(context);
    }

    public ZalteriaHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZalteriaHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the adapter's rows with their group headers. An adapter that is also a
     * SectionIndexer keeps working as one for fast scrolling.
     */
    public void setAdapter(StickyListHeadersAdapter adapter) {
        mStickyHeader = null;
        mStickyHeaderId = -1;
        mStickyHeaderPosition = -1;
        if (adapter == null) {
            mAdapterWrapper = null;
            super.setAdapter((ListAdapter) null);
            return;
        }
        if (adapter instanceof SectionIndexer) {
            mAdapterWrapper = new SectionIndexerAdapterWrapper(getContext(), adapter);
        } else {
            mAdapterWrapper = new AdapterWrapper(getContext(), adapter);
        }
        super.setAdapter(mAdapterWrapper);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawStickyHeader(canvas);
    }

    private void drawStickyHeader(Canvas canvas) {
        if (mAdapterWrapper == null || getChildCount() == 0) {
            return;
        }
        int position = getFirstVisiblePosition() - getHeaderViewsCount();
        if (position < 0 || position >= mAdapterWrapper.getCount()) {
            return;
        }
        long headerId = mAdapterWrapper.mDelegate.getHeaderId(position);
        if (mStickyHeader == null || headerId != mStickyHeaderId || position != mStickyHeaderPosition) {
            mStickyHeader = mAdapterWrapper.getHeaderView(position, mStickyHeader, this);
            mStickyHeaderId = headerId;
            mStickyHeaderPosition = position;
        }
        if (mStickyHeader == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mStickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int headerHeight = mStickyHeader.getMeasuredHeight();
        mStickyHeader.layout(0, 0, width, headerHeight);

        // The next group's first row pushes the pinned header up as it reaches it.
        int offset = getPaddingTop();
        for (int i = 1; i < getChildCount(); i++) {
            int childPosition = position + i;
            if (childPosition >= mAdapterWrapper.getCount()) {
                break;
            }
            if (mAdapterWrapper.isFirstInGroup(childPosition)) {
                int childTop = getChildAt(i).getTop();
                if (childTop < offset + headerHeight) {
                    offset = childTop - headerHeight;
                }
                break;
            }
        }

        int saveCount = canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), offset);
        mStickyHeader.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
