/*
 * Provides a single-line EditText that keeps the soft keyboard from appearing and shrinks its text
 * to fit the width. Keyboard suppression uses the reflected setShowSoftInputOnFocus(false) where
 * it is found and otherwise hides the keyboard. Focus changes, every touch, and any ACTION_DOWN
 * outside the view's screen bounds also hide it. Measuring, width changes and text changes all run
 * calculateTextSize, which steps the size down from the initial size toward half of it.
 * Accessibility text-change events are cut down to one character, and a registered listener is
 * told about pastes.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.view.MotionEventCompat;

import com.belbelio.android.util.ReflectionUtils;

import java.lang.reflect.Method;

/**
 * custom edit that removes keyboard and resizes based on view width
 */
public class KeypadlessAutoResizeableKeypad extends ZalteriaEditText {

    /**
     * Looked up once for all instances; a null result makes reflexSetShowSoftInputOnFocus fall
     * back to hiding the keyboard directly.
     */
    private static final Method mShowSoftInputOnFocus = ReflectionUtils.getMethod(
            EditText.class, "setShowSoftInputOnFocus",
            new Class[]{boolean.class});

    /**
     * Callback for context-menu actions; only paste is reported, after the superclass has already
     * inserted the pasted text.
     */
    public interface OnEditTextActionListener {
        void onPaste();
    }

    /**
     * Reused by dispatchTouchEvent so that each touch event does not allocate a new rectangle.
     */
    private Rect mRect = new Rect();
    private Context mContext;
    private TextPaint mPaint;
    /**
     * The text size at construction; every fit starts from here, so shorter text can grow back to
     * it.
     */
    private float mCurrentTextSizeInPx;
    /**
     * Floor for fitting, set to half the initial size; reaching it switches on start ellipsizing.
     */
    private float mMinTextSizeInPx;
    private OnEditTextActionListener mOnEditTextActionListener;

    public KeypadlessAutoResizeableKeypad(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public KeypadlessAutoResizeableKeypad(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public KeypadlessAutoResizeableKeypad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * Steps the size down 1px at a time from the initial size until the text fits the width minus
     * horizontal padding, or the floor is hit. Example: initial 40px, floor 20px, text measuring
     * 450px at 40px with 300px available keeps shrinking until it fits, near 26px. If even 20px is
     * too wide, the size stays at 20px and the start is truncated, so the end of the text, where
     * appendText adds, stays visible.
     */
    private void calculateTextSize(String text, int width) {
        // Width is 0 before the first layout, so text changes made then are skipped and get fitted
        // again on measure.
        if (width <= 0) {
            return;
        }
        int availableWidth = width - getPaddingLeft() - getPaddingRight();
        float textSize = mCurrentTextSizeInPx;
        // Measures with the view's own paint, so that paint is reset to the starting size before
        // each loop.
        mPaint.setTextSize(textSize);
        mPaint.setTypeface(getTypeface());
        while (textSize > mMinTextSizeInPx && mPaint.measureText(text) > availableWidth) {
            textSize--;
            if (textSize <= mMinTextSizeInPx) {
                textSize = mMinTextSizeInPx;
                mPaint.setTextSize(textSize);
                break;
            }
            mPaint.setTextSize(textSize);
        }

        // Equality holds only when the loop stopped at the floor, which it assigns outright; the
        // text may still overflow then, so ellipsizing hides its beginning.
        if (textSize == mMinTextSizeInPx) {
            setEllipsize(TextUtils.TruncateAt.START);
        } else {
            setEllipsize(null);
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Hides only when the input method manager reports this view as active, so a keyboard serving
     * another view is left alone.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputMethodManager.isActive(this)) {
            inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }

    /**
     * initializes the view
     */
    private void init() {
        // initialize paint
        mPaint = getPaint();

        // initialize text size
        mMinTextSizeInPx = mCurrentTextSizeInPx = getTextSize();
        // Halves the starting size: for example, 48px starting text gives a 24px floor.
        mMinTextSizeInPx /= 2;

        // disable multiline
        setSingleLine(true);

        // force focusable
        synchronized (this) {
            // The OR keeps the existing input type bits and only adds the no-suggestions flag.
            setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            setFocusableInTouchMode(true);
        }

        // disable keyboard
        reflexSetShowSoftInputOnFocus(false);

        // move cursor to last
        setSelection(getText().length());
    }

    /**
     * disables the keyboard if supported, otherwise hides it
     *
     * @param value
     */
    private void reflexSetShowSoftInputOnFocus(boolean value) {
        // disable keyboard
        if (mShowSoftInputOnFocus != null) {
            // Passing false stops focus from opening the keyboard on its own.
            ReflectionUtils.invokeMethod(mShowSoftInputOnFocus, this, value);
        } else {
            // Without the method, the keyboard can only be hidden after it has been shown.
            hideKeyboard();
        }
    }

    /**
     * append text to the end of the string
     *
     * @param text
     */
    public final void appendText(CharSequence text) {
        // Adds the whole sequence at the end; a null text throws here.
        append(text, 0, text.length());
    }

    /**
     * Screen bounds are recomputed on every event because the view may have moved since the last
     * one.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // check to see if the user touched outside of the view. If they did, hide the keyboard
        final int action = MotionEventCompat.getActionMasked(event);
        int[] location = new int[2];
        getLocationOnScreen(location);
        mRect.left = location[0];
        mRect.top = location[1];
        mRect.right = mRect.left + getWidth();
        mRect.bottom = mRect.top + getHeight();

        // Raw coordinates are screen-based, matching getLocationOnScreen, so the containment test
        // compares like with like.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        // Only the start of a gesture counts; later moves outside the bounds hide nothing.
        if (action == MotionEvent.ACTION_DOWN && !mRect.contains(x, y)) {
            ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).
                    hideSoftInputFromWindow(getWindowToken(), 0);
        }

        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // hide keyboard
        hideKeyboard();
    }

    /**
     * The measured width is forced to the spec size whatever its mode, and the text is fitted to
     * that width before it is stored.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = getMeasuredHeight();
        calculateTextSize(getText().toString(), parentWidth);
        setMeasuredDimension(parentWidth, h);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        final int newWidth = w;
        // Height-only changes keep the current size, since fitting depends on width alone.
        if (newWidth != oldw) {
            calculateTextSize(getText().toString(), newWidth);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        calculateTextSize(text.toString(), getWidth());

    }

    /**
     * Returns the superclass result unchanged; the listener is notified after the paste is
     * handled, so it sees the new text.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean handled = super.onTextContextMenuItem(id);

        // Handle paste now
        if (id == android.R.id.paste) {
            // Read once into a local so that the null check and the call use the same listener.
            OnEditTextActionListener listener = mOnEditTextActionListener;
            if (listener != null) {
                listener.onPaste();
            }
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        // Runs after the superclass so that a keyboard brought up while handling the touch is
        // hidden again.
        hideKeyboard();
        return result;
    }

    /**
     * The reported position assumes edits happen at the end of the text. Example: with "123"
     * before, typing "4" gives added 1 and removed 0, so the event reports one character added at
     * index 3; deleting the last character reports one removed at index 2.
     */
    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        // for text changes, announce only the single added or removed character instead of
        // the entire changed text
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
            int addedCount = event.getAddedCount();
            int removedCount = event.getRemovedCount();
            int beforeTextLen = event.getBeforeText().length();
            if (addedCount > removedCount) {
                // characters are added, so we just announce the added character
                event.setRemovedCount(0);
                event.setAddedCount(1);
                event.setFromIndex(beforeTextLen);
            } else if (removedCount > addedCount) {
                // characters are removed, so we just announce the the removed characters
                event.setRemovedCount(1);
                event.setAddedCount(0);
                event.setFromIndex(beforeTextLen - 1);
            } else {
                // Equal counts, such as a replacement or no change at all, send nothing.
                return;     // not entering or deleting a character, so we don't announce
            }
        } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            return; // TYPE_VIEW_FOCUSED event. Don't announce
        }
        super.sendAccessibilityEventUnchecked(event);
    }

    /**
     * sets the listener for the paste action
     *
     * @param listener
     */
    public void setOnEditTextActionListener(OnEditTextActionListener listener) {
        mOnEditTextActionListener = listener;
    }
}
