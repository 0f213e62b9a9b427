/*
 * Shows a grid of letter rows: it splits one string across its row children in order and draws
 * divider lines between columns and under each row. setItems stores the string and forces a fresh
 * measure and layout. onLayout then gives row i the slice starting at i times that row's cell
 * count, and registers this view as the row's listener. onMeasure sizes each row to a sixth of the
 * height, cached in mChildHeight, and onLayout stacks the rows top to bottom using that height.
 * Non-empty characters tapped in a row are passed on to the OnAlphaItemClickListener.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.belbelio.android.R;

public class ZalteriaAlphaGridView extends ViewGroup implements ZalteriaAlphaGridRow.AlphaItemListener {

    /**
     * One paint serves both the vertical column lines and the horizontal row lines.
     */
    final private Paint mDividerPaint = new Paint();

    public interface OnAlphaItemClickListener {
        void onClickAlpha(String str);
    }

    private OnAlphaItemClickListener mOnAlphaItemClickListener;
    /**
     * While this is null, no row receives a slice in onLayout.
     */
    private String mValue = null;
    private int mChildHeight = 0;

    public ZalteriaAlphaGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDividerPaint.setColor(getResources().getColor(
                R.color.divider_one_solid_color));
    }

    public void setItems(final String value) {
        mValue = value;
        // Clearing the cached width makes the next onMeasure recompute the row height instead of
        // taking the shortcut. The rows get their characters in onLayout, so a layout is requested.
        mOldWidthSize = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Column lines are taken from the second row's cells, so at least two rows must exist.
        // Each row is laid out at x 0, so its cells' right edges are also x positions in this
        // view.
        final ViewGroup child = (ViewGroup) getChildAt(1);
        final int viewHeight = getHeight();
        // A line is drawn after every cell but the last; 5 cells give 4 lines.
        final int count = child.getChildCount() - 1;
        for (int i = 0; i < count; i++) {
            final float startX = child.getChildAt(i).getRight();
            canvas.drawLine(startX, 0, startX, viewHeight, mDividerPaint);
        }
    }

    @Override
    protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime) {
        final boolean more = super.drawChild(canvas, child, drawingTime);
        // The line sits on the child's last pixel row and is drawn after the child, so it covers
        // it.
        final int y = child.getBottom() - 1;
        canvas.drawLine(child.getLeft(), y, child.getRight(), y, mDividerPaint);
        return more;
    }

    @Override
    public void handleClick(final String character) {
        // TextUtils.isEmpty covers both a null tag and an empty string.
        if (!TextUtils.isEmpty(character) && mOnAlphaItemClickListener != null) {
            mOnAlphaItemClickListener.onClickAlpha(character);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int length = mValue == null ? 0 : mValue.length();

        final int count = getChildCount();
        int topOffset = 0;
        for (int i = 0; i < count; i++) {
            final ZalteriaAlphaGridRow child = (ZalteriaAlphaGridRow) getChildAt(i);
            child.setListener(this);

            // With "abcdefghijk" (length 11) and 5 cells per row, row 0 gets 0..5, row 1 gets
            // 5..10, and row 2 gets 10..11, which is "k". Row 3 fails this test and keeps whatever
            // slice it held before.
            if (mValue != null && child.getChildCount() * i < length) {

                int endIndex = (i + 1) * child.getChildCount();
                final int lengthMinusOne = mValue.length() - 1;
                // Any end index past the last character is clamped to the length, so the last
                // slice ends at the string's end.
                if (endIndex > lengthMinusOne) {
                    endIndex = length;
                }
                child.setItem(mValue.substring(i * child.getChildCount(), endIndex));
            }

            // The row height comes from the last onMeasure that saw a new width or height. Rows
            // are placed in this view's own coordinates, so they start at 0 whatever l is.
            int childHeight = mChildHeight;
            child.layout(0, topOffset, r - l, topOffset + childHeight);

            topOffset += childHeight;

        }
    }

    /**
     * These hold the spec sizes from the last full measure. Both start at 0, and setItems resets
     * the width to 0 to force a recompute.
     */
    private int mOldWidthSize;
    private int mOldHeightSize;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets View's default measured size. The shortcut below keeps that size
        // and does not re-measure the rows.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // With an unchanged width and height, mChildHeight and the rows' sizes still hold.
        if (mOldWidthSize == widthSize && mOldHeightSize == heightSize) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
            return;
        }
        mOldWidthSize = widthSize;
        mOldHeightSize = heightSize;

        // The height is always split into six rows; for 500 px each row is 83 px, leaving 2 px
        // unused at the bottom.
        final int count = 6;
        final int height = heightSize / count;
        mChildHeight = height;
        // Every row is measured exactly at the full width and one row height.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    public void setOnItemClickListener(OnAlphaItemClickListener listener) {
        mOnAlphaItemClickListener = listener;
    }

}
