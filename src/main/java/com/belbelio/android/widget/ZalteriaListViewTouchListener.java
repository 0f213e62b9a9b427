package com.belbelio.android.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe handling for ZalteriaListView. Each row holds a front view over a back view (found by
 * the ids given to the constructor); swiping a row left slides its front view aside and leaves
 * the row open, showing the back view (for example a delete button). Swiping an open row right,
 * or a tap on another row's swipe, closes it again.
 * <p>
 * An open row's front view is moved left by the list width less the left offset, so the left
 * offset is the part of the front view that stays in sight. A swipe opens or closes the row when
 * it travels over a quarter of the list width or is flung in that direction; a shorter swipe
 * snaps back.
 */
public class ZalteriaListViewTouchListener implements View.OnTouchListener {

    private static final int DISPLACE_CHOICE = 4;

    private final ZalteriaListView mListView;
    private final int mFrontViewId;

    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mConfigShortAnimationTime;
    private long mAnimationTime;

    private float mLeftOffset = 0;
    private int mSwipeActionLeft = ZalteriaListView.SWIPE_ACTION_REVEAL;
    private int mSwipeMode = ZalteriaListView.SWIPE_MODE_LEFT;
    private boolean mSwipeClosesAllItemsWhenListMoves = true;
    private ZalteriaListView.OnScrollStateListener mScrollStateListener;

    private final List<Boolean> mOpened = new ArrayList<Boolean>();

    private int mViewWidth = 1;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private boolean mPaused;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition = AbsListView.INVALID_POSITION;
    private View mFrontView;

    /**
     * @param frontViewId id of the part of a row that slides
     * @param backViewId  id of the part it uncovers; that view stays where the layout put it
     */
    public ZalteriaListViewTouchListener(ZalteriaListView listView, int frontViewId, int backViewId) {
        mListView = listView;
        mFrontViewId = frontViewId;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mConfigShortAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mAnimationTime = mConfigShortAnimationTime;
        // A recycled row view must not keep the open offset of the row it showed before.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                View front = view.findViewById(mFrontViewId);
                if (front != null) {
                    front.animate().cancel();
                    front.setTranslationX(0);
                }
            }
        });
    }

    public void setLeftOffset(float leftOffset) {
        mLeftOffset = leftOffset;
    }

    public void setSwipeActionLeft(int swipeActionLeft) {
        mSwipeActionLeft = swipeActionLeft;
    }

    public int getSwipeActionLeft() {
        return mSwipeActionLeft;
    }

    /**
     * ZalteriaListView.SWIPE_MODE_LEFT allows left swipes, SWIPE_MODE_NONE turns swiping off.
     */
    public void setSwipeMode(int swipeMode) {
        mSwipeMode = swipeMode;
    }

    public boolean isSwipeEnabled() {
        return mSwipeMode != ZalteriaListView.SWIPE_MODE_NONE;
    }

    public void setSwipeClosesAllItemsWhenListMoves(boolean closesAll) {
        mSwipeClosesAllItemsWhenListMoves = closesAll;
    }

    /**
     * Zero or less restores the platform's short animation time.
     */
    public void setAnimationTime(long animationTime) {
        mAnimationTime = animationTime > 0 ? animationTime : mConfigShortAnimationTime;
    }

    public void setScrollStateListener(ZalteriaListView.OnScrollStateListener listener) {
        mScrollStateListener = listener;
    }

    /**
     * Forgets every open row, one closed entry per adapter item. Shown rows are moved back too.
     */
    public void resetItems() {
        mOpened.clear();
        ListAdapter adapter = mListView.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            mOpened.add(false);
        }
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View front = mListView.getChildAt(i).findViewById(mFrontViewId);
            if (front != null) {
                front.animate().cancel();
                front.setTranslationX(0);
            }
        }
    }

    public int getOpenCount() {
        int count = 0;
        for (Boolean open : mOpened) {
            if (open) {
                count++;
            }
        }
        return count;
    }

    private boolean isOpen(int position) {
        return position >= 0 && position < mOpened.size() && mOpened.get(position);
    }

    private void setOpen(int position, boolean open) {
        while (mOpened.size() <= position) {
            mOpened.add(false);
        }
        mOpened.set(position, open);
    }

    /**
     * Where the front view rests when open: left by the list width less the left offset, or by
     * the whole width for SWIPE_ACTION_DISMISS.
     */
    private float openTranslation() {
        int width = mListView.getWidth();
        if (mSwipeActionLeft == ZalteriaListView.SWIPE_ACTION_DISMISS) {
            return -width;
        }
        return -(width - mLeftOffset);
    }

    private View frontViewAt(int position) {
        View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        return row == null ? null : row.findViewById(mFrontViewId);
    }

    public void openAnimate(int position) {
        View front = frontViewAt(position);
        if (front != null) {
            animateTo(front, openTranslation());
        }
        setOpen(position, true);
    }

    public void closeAnimate(int position) {
        View front = frontViewAt(position);
        if (front != null) {
            animateTo(front, 0);
        }
        if (position >= 0) {
            setOpen(position, false);
        }
    }

    public void closeOpenedItems() {
        for (int i = 0; i < mOpened.size(); i++) {
            if (mOpened.get(i)) {
                closeAnimate(i);
            }
        }
    }

    private void animateTo(View front, float translation) {
        front.animate().cancel();
        front.animate().translationX(translation).setDuration(mAnimationTime).start();
    }

    /**
     * Pauses swiping while the list scrolls, closes open rows when the list starts moving (if so
     * set) and passes the scroll state on to the scroll state listener.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mPaused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
                if (mSwipeClosesAllItemsWhenListMoves && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    closeOpenedItems();
                }
                if (mScrollStateListener != null) {
                    if (scrollState == SCROLL_STATE_FLING) {
                        mScrollStateListener.scrollStateFling();
                    } else if (scrollState == SCROLL_STATE_IDLE) {
                        mScrollStateListener.scrollStateIdle();
                    } else {
                        mScrollStateListener.scrollStateTouchScroll();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!isSwipeEnabled()) {
            return false;
        }
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                resetSwipe();
                mViewWidth = mListView.getWidth();
                int position = pointToPosition(event);
                if (position == AbsListView.INVALID_POSITION) {
                    return false;
                }
                ListAdapter adapter = mListView.getAdapter();
                if (adapter == null || !adapter.isEnabled(position) || adapter.getItemViewType(position) < 0) {
                    return false;
                }
                View front = frontViewAt(position);
                if (front == null) {
                    return false;
                }
                mFrontView = front;
                mDownPosition = position;
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused || mFrontView == null) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                boolean open = isOpen(mDownPosition);
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX)) {
                    // A closed row only moves left, an open row only back to the right.
                    if ((!open && deltaX < 0) || (open && deltaX > 0)) {
                        if (mSwipeActionLeft == ZalteriaListView.SWIPE_ACTION_NONE && !open) {
                            break;
                        }
                        mSwiping = true;
                        mListView.requestDisallowInterceptTouchEvent(true);
                        // The row must not see this gesture as a press or a click.
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                                | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        mListView.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                }
                if (mSwiping) {
                    float base = open ? openTranslation() : 0;
                    float translation = Math.max(openTranslation(), Math.min(0, base + deltaX));
                    mFrontView.setTranslationX(translation);
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                boolean wasSwiping = mSwiping;
                if (mSwiping && mFrontView != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    float deltaX = event.getRawX() - mDownX;
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                    boolean open = isOpen(mDownPosition);
                    boolean fling = mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity && absVelocityY * 2 < absVelocityX;
                    boolean toggle;
                    if (Math.abs(deltaX) > mViewWidth / DISPLACE_CHOICE && (open ? deltaX > 0 : deltaX < 0)) {
                        toggle = true;
                    } else {
                        toggle = fling && (open ? velocityX > 0 : velocityX < 0);
                    }
                    boolean nowOpen = toggle != open;
                    animateTo(mFrontView, nowOpen ? openTranslation() : 0);
                    setOpen(mDownPosition, nowOpen);
                } else if (mSwiping && mFrontView != null) {
                    // A cancelled swipe goes back to where the row was.
                    animateTo(mFrontView, isOpen(mDownPosition) ? openTranslation() : 0);
                }
                resetSwipe();
                mListView.resetScrolling();
                return wasSwiping;
            }

            default:
                break;
        }
        return false;
    }

    private void resetSwipe() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mSwiping = false;
        mFrontView = null;
        mDownPosition = AbsListView.INVALID_POSITION;
    }

    /**
     * Adapter position of the row under the touch, or INVALID_POSITION.
     */
    private int pointToPosition(MotionEvent event) {
        Rect rect = new Rect();
        int x = (int) event.getX();
        int y = (int) event.getY();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return mListView.getPositionForView(child);
            }
        }
        return AbsListView.INVALID_POSITION;
    }
}
