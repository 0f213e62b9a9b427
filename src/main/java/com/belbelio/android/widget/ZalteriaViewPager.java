package com.belbelio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swipe paging can be switched off, so pages change only through code (for
 * example a tab indicator calling setCurrentItem).
 */
public class ZalteriaViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public ZalteriaViewPager(Context context) {
        super(context);
    }

    public ZalteriaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * False ignores swipes; touches then go to the page's own views.
     */
    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
