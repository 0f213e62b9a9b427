/*
 * An indeterminate ProgressBar that replaces its default indeterminate drawable with a new
 * TypingProgressDrawable each time it is constructed.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Custom indeterminate progress bar widget
 */
public class TypingProgressBar extends ProgressBar {

    public TypingProgressBar(Context context) {
        this (context, null);
    }

    private Drawable buildDrawable(Context context) {
        return new TypingProgressDrawable.Builder().build();
    }

    public TypingProgressBar(Context context, AttributeSet attrs) {
        // Uses the platform progressBarStyle attribute when no style is given.
        this (context, attrs, android.R.attr.progressBarStyle);
    }

    public TypingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The built drawable is already animating; the null check only guards the swap.
        Drawable indeterminateDrawable = buildDrawable(context);

        if (indeterminateDrawable != null) {
            setIndeterminateDrawable(indeterminateDrawable);
        }
    }

}
