/*
 * A ListView whose row swiping is delegated to a ZalteriaListViewTouchListener, which init builds
 * for left-swipe reveal and installs as both the touch and the scroll listener.
 * onInterceptTouchEvent uses the paging touch slop to tell a horizontal swipe, which goes to the
 * listener, from a vertical scroll, which the list takes. Setting an adapter or changing its data
 * resets the listener's items. The remaining public methods pass settings and open/close requests
 * straight to the listener.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewConfigurationCompat;

import com.belbelio.android.R;

/**
 * ListView whose rows swipe left to reveal a back view, handled by ZalteriaListViewTouchListener.
 */
public class ZalteriaListView extends ListView {

    /**
     * Anchor point for slop checks; set on ACTION_DOWN and moved each time a move passes the slop.
     */
    private float lastMotionX;
    private float lastMotionY;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING_X = 1;
    private static final int TOUCH_STATE_SCROLLING_Y = 2;

    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_LEFT = 3;

    /**
     * Stays in effect across calls: once SCROLLING_X, every intercept goes to the touch listener.
     */
    private int touchState = TOUCH_STATE_REST;
    private int touchSlop;

    private OnScrollStateListener mOnScrollStateListener;

    /**
     * Reveals the back view when the item is swiped.
     */
    public static final int SWIPE_ACTION_REVEAL = 0;

    /**
     * Dismisses the item when swiped.
     */
    public static final int SWIPE_ACTION_DISMISS = 1;

    /**
     * Don't do anything when item is swiped.
     */
    public static final int SWIPE_ACTION_NONE = 3;

    /**
     * Default row ids; init overwrites both whenever attrs is non-null, with 0 if the attribute is
     * not set.
     */
    int swipeFrontView = R.id.front;

    int swipeBackView = R.id.back;

    private ZalteriaListViewTouchListener touchListener;

    /**
     * Any change to the observed adapter's data resets the listener's open rows, so an opened
     * position never points at different data.
     */
    private final DataSetObserver resetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            touchListener.resetItems();
        }
    };

    private ListAdapter observedAdapter;

    private void init(AttributeSet attrs) {

        if (attrs != null) {
            TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.ZalteriaListView);
            swipeFrontView = styled.getResourceId(R.styleable.ZalteriaListView_zalteria_swipeFrontView, 0);
            swipeBackView = styled.getResourceId(R.styleable.ZalteriaListView_zalteria_swipeBackView, 0);
            styled.recycle();
        }
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // Slop in pixels for this display; movement must exceed it on an axis before that axis
        // counts as scrolling.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);

        // The listener is created here with the final row ids, so any id given after construction
        // is not picked up.
        touchListener = new ZalteriaListViewTouchListener(this, swipeFrontView, swipeBackView);
        touchListener.setLeftOffset(0);
        touchListener.setSwipeActionLeft(SWIPE_ACTION_REVEAL);
        touchListener.setSwipeMode(ZalteriaListView.SWIPE_MODE_LEFT);
        touchListener.setSwipeClosesAllItemsWhenListMoves(true);

        setOnTouchListener(touchListener);
        // The same listener object also tracks list scrolling, which lets it close opened rows
        // when the list moves.
        setOnScrollListener(touchListener.makeScrollListener());
    }

    /*
    Animate closing the item
     */
    public void closeAnimate(int position) {
        touchListener.closeAnimate(position);
    }

    public void closeOpenedItems() {
        touchListener.closeOpenedItems();
    }

    public int getSwipeActionLeft() {
        return touchListener.getSwipeActionLeft();
    }

    public boolean isAnyOpen() {
        return touchListener.getOpenCount() != 0;
    }

    /**
     * Both axes are checked and Y is tested last, so with a slop of 16, dx 20 and dy 30 the state
     * becomes SCROLLING_Y. Moves within the slop leave the anchor alone, so small drifts add up
     * from it.
     */
    private void checkInMoving(float x, float y) {
        final int xDiff = (int) Math.abs(x - lastMotionX);
        final int yDiff = (int) Math.abs(y - lastMotionY);

        final int touchSlop = this.touchSlop;
        boolean xMoved = xDiff > touchSlop;
        boolean yMoved = yDiff > touchSlop;

        if (xMoved) {
            touchState = TOUCH_STATE_SCROLLING_X;
            lastMotionX = x;
            lastMotionY = y;
        }

        if (yMoved) {
            touchState = TOUCH_STATE_SCROLLING_Y;
            lastMotionX = x;
            lastMotionY = y;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);

        final float x = event.getX();
        final float y = event.getY();

        // When the view is disabled or swiping is off, interception is plain ListView behaviour.
        if (isEnabled() && touchListener.isSwipeEnabled()) {
            if (touchState == TOUCH_STATE_SCROLLING_X) {
                // A horizontal swipe bypasses the switch below, so DOWN and CANCEL do not reset
                // this state; only resetScrolling does.
                return touchListener.onTouch(this, event);
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // Lets ListView record the touch start for its own scrolling even though false
                    // is returned.
                    super.onInterceptTouchEvent(event);
                    touchListener.onTouch(this, event);
                    touchState = TOUCH_STATE_REST;
                    lastMotionX = x;
                    lastMotionY = y;
                    return false;
                }
                case MotionEvent.ACTION_CANCEL: {
                    touchState = TOUCH_STATE_REST;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    touchListener.onTouch(this, event);
                    // The listener sees the release; the list takes it only if the gesture had
                    // become a vertical scroll.
                    return touchState == TOUCH_STATE_SCROLLING_Y;
                }

                case MotionEvent.ACTION_MOVE: {
                    checkInMoving(x, y);
                    // Returning true takes the event stream from the rows for vertical scrolling;
                    // a horizontal move returns false here, and later events go to the listener
                    // through the check at the top.
                    return touchState == TOUCH_STATE_SCROLLING_Y;
                }

                default:
                    break;
            }
        }

        return super.onInterceptTouchEvent(event);

    }


    /*
    Animate open the item
     */
    public void openAnimate(int position) {
        touchListener.openAnimate(position);
    }

    /**
     * The only way out of SCROLLING_X, so whoever finishes a horizontal swipe must call it.
     */
    public void resetScrolling() {
        touchState = TOUCH_STATE_REST;
    }

    /*
     * The time to animate the row
     */
    public void setAnimationTime(long animationTime) {
        touchListener.setAnimationTime(animationTime);
    }

    /*
     * Set the left offset of the open row
     */
    public void setOffsetLeft(float offsetLeft) {
        touchListener.setLeftOffset(offsetLeft);
    }

    public void setScrollStateListener(OnScrollStateListener mOnScrollStateListener) {
        this.mOnScrollStateListener = mOnScrollStateListener;
        if (touchListener != null)
            touchListener.setScrollStateListener(mOnScrollStateListener);
    }

    /*
    Set the action of the swipe
     */
    public void setSwipeActionLeft(int action) {
        touchListener.setSwipeActionLeft(action);
    }

    /*
    Set whether all opened items close when the list moves
     */
    public void setSwipeCloseAllItemsWhenMoveList(boolean swipeCloseAllItemsWhenMoveList) {
        touchListener.setSwipeClosesAllItemsWhenListMoves(swipeCloseAllItemsWhenMoveList);
    }

    /*
    Set the swipe mode
     */
    public void setSwipeMode(int askedSwipeMode) {
        touchListener.setSwipeMode(askedSwipeMode);
    }

    public ZalteriaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Note the order of the ids: back first, then front.
     */
    public ZalteriaListView(Context context, int backViewId, int frontViewId) {
        super(context);
        this.swipeFrontView = frontViewId;
        this.swipeBackView = backViewId;
        init(null);
    }

    public ZalteriaListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Items are reset before the observer moves, so old open state is gone for the new
        // adapter.
        super.setAdapter(adapter);
        touchListener.resetItems();
        // Only the current adapter keeps resetObserver, so a replaced adapter's changes no longer
        // reset rows.
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(resetObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(resetObserver);
        }
    }


    /**
     * Scroll-state callbacks; setScrollStateListener passes them on to the touch listener.
     */
    public interface OnScrollStateListener {
        void scrollStateFling();

        void scrollStateIdle();

        void scrollStateTouchScroll();
    }

}
