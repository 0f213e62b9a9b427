/*
 * Lays out one row of letter cells as equal-width columns and reports a tapped cell's character to
 * a listener. The owner passes the row's characters through setItem. On every draw pass the i-th
 * character becomes the i-th cell's upper-case display value, and its original form is stored as
 * the cell's tag. onClick passes that tag to the AlphaItemListener. onMeasure and onLayout use the
 * same integer split of the width, so each cell's measured width matches its laid-out bounds.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class ZalteriaAlphaGridRow extends ViewGroup implements View.OnClickListener {

    public interface AlphaItemListener {
        void handleClick(final String character);
    }

    /**
     * One character per cell, in order. It starts empty, so no cell gets a value until setItem is
     * called; null is tolerated when drawing.
     */
    private String mAlphas = new String();

    private AlphaItemListener mAlphaItemListener;

    public ZalteriaAlphaGridRow(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        // Every child must be a ZalteriaTextView for the cast below; taps on any cell come back to
        // this row's onClick.
        child.setOnClickListener(this);
        ((ZalteriaTextView) child).setGravity(Gravity.CENTER);
        super.addView(child, index, params);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing and layout cast every child to ZalteriaAlphaTextView. Cell values are refreshed
        // from mAlphas on each draw, and cells past the string's end keep the value and tag they
        // already had.
        super.dispatchDraw(canvas);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final ZalteriaAlphaTextView zalteriaAlphaTextView = (ZalteriaAlphaTextView) getChildAt(i);
            if (mAlphas != null && mAlphas.length() > i) {
                final String value = String.valueOf(mAlphas.charAt(i));
                // Only the shown value is upper-cased; the tag keeps the original, so "a" displays
                // "A" but reports "a".
                zalteriaAlphaTextView.setValue(value.toUpperCase());
                zalteriaAlphaTextView.setTag(value);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (mAlphaItemListener != null) {
            // A cell that has never been given a character has no tag, so the listener then
            // receives null.
            mAlphaItemListener.handleClick((String) view.getTag());
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {

        final int height = b - t;
        final int width = r - l;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final ZalteriaAlphaTextView child = (ZalteriaAlphaTextView) getChildAt(i);

            // The integer division spreads the remainder and ends the last column exactly at the
            // width; for width 100 and 3 cells the edges are 0, 33, 66, 100, giving widths 33, 33
            // and 34.
            final int left = (i * width) / count;
            final int right = ((i + 1) * width) / count;

            child.layout(left, 0, right, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken as the row's size whatever the mode. Each child is measured
        // exactly at the column width onLayout will give it, and at the full height.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int count = getChildCount();
        for (int index = 0; index < count; index++) {
            final View child = getChildAt(index);
            final int left = (index * widthSize) / count;
            final int right = ((index + 1) * widthSize) / count;

            final int width = right - left;
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        }


        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Nothing is invalidated here; cells pick up the new characters on the row's next draw pass.
     */
    public void setItem(final String alphas) {
        mAlphas = alphas;
    }

    public void setListener(AlphaItemListener listener) {
        mAlphaItemListener = listener;
    }
}
