/*
 * Turns an EditText into a row of fixed-size digit boxes by replacing its measuring and drawing,
 * while typing, deleting and focus stay with the EditText. The constructor and setters keep the
 * box count, sizes and paints in fields; a length filter is rebuilt from the box count. onMeasure
 * sizes the view from those fields, and onDraw paints each box from the current text. Two timers
 * drive redraws: the blink runnable while focused, and a short scale animation for the digit just
 * appended. The selection is pinned to the end, so the box index of the next digit always equals
 * the text length.
 */
package com.belbelio.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Code entry field that shows one box per digit. It is a plain EditText underneath (text,
 * watchers and focus work as usual), limited to itemCount digits; only the drawing differs: each
 * box gets the item background and a rounded outline, the typed digits sit centred in their
 * boxes and a blinking cursor marks the next box.
 */
public class PinView extends AppCompatEditText {

    /**
     * Half of a blink period. The runnable redraws every 500 ms, and onDraw shows the cursor when
     * uptime divided by this value is even, so the cursor is on for 500 ms and off for 500 ms.
     */
    private static final long BLINK_MS = 500;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mItemRect = new RectF();

    /**
     * Sets both the number of boxes drawn and the length filter's limit, so no digit can fall
     * outside a box.
     */
    private int mItemCount = 4;
    private int mItemWidth;
    private int mItemHeight;
    private int mItemRadius;
    private int mItemSpacing;
    private int mLineWidth;
    private int mCursorWidth;
    private Drawable mItemBackground;
    private boolean mHideLineWhenFilled;
    private boolean mAnimationEnable;
    private boolean mCursorShown = true;

    /**
     * Scale of the digit typed last, 1 when no animation runs.
     */
    private float mLastDigitScale = 1f;
    /**
     * Kept so that a digit typed during a running animation can cancel it before the next one
     * starts.
     */
    private ValueAnimator mScaleAnimator;

    /**
     * Only forces a redraw and reposts itself; whether the cursor shows is decided in onDraw from
     * the clock. It runs until removed on focus loss or detach.
     */
    private final Runnable mBlink = new Runnable() {
        @Override
        public void run() {
            invalidate();
            postDelayed(this, BLINK_MS);
        }
    };

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Defaults are in dp. At density 2 this gives 96 px square boxes, 16 px spacing, a 2 px
        // outline and a 4 px cursor. Math.max keeps low densities at 1 px or more, so 0.75 gives a
        // 1 px line.
        float density = getResources().getDisplayMetrics().density;
        mItemWidth = mItemHeight = (int) (48 * density);
        mItemRadius = 0;
        mItemSpacing = (int) (8 * density);
        mLineWidth = (int) Math.max(1, density);
        mCursorWidth = (int) Math.max(1, 2 * density);
        mLinePaint.setStyle(Paint.Style.STROKE);
        // The outline colour is copied from the text colour only here; later text colour changes
        // leave it as it is unless setLineColor is called.
        mLinePaint.setColor(getCurrentTextColor());
        mCursorPaint.setStyle(Paint.Style.FILL);
        // Drops the EditText's own background so only the boxes are drawn.
        setBackground(null);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setMaxLength();
        // No selection handles: digits are only typed and deleted at the end.
        setLongClickable(false);
    }

    /**
     * Replaces the whole filter array, so any filter set before this call is dropped.
     */
    private void setMaxLength() {
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(mItemCount) });
    }

    /**
     * Number of boxes, which is also the most digits the field accepts.
     */
    public void setItemCount(int count) {
        // A count below 1 becomes 1, which keeps the (count - 1) spacing term in onMeasure from
        // going negative.
        mItemCount = Math.max(1, count);
        setMaxLength();
        requestLayout();
    }

    public void setItemWidth(int itemWidth) {
        mItemWidth = itemWidth;
        requestLayout();
    }

    public void setItemHeight(int itemHeight) {
        mItemHeight = itemHeight;
        requestLayout();
    }

    public void setItemRadius(int itemRadius) {
        mItemRadius = itemRadius;
        invalidate();
    }

    public void setItemSpacing(int itemSpacing) {
        mItemSpacing = itemSpacing;
        requestLayout();
    }

    /**
     * Stroke width of the box outlines in pixels.
     */
    public void setLineWidth(int lineWidth) {
        mLineWidth = lineWidth;
        invalidate();
    }

    public void setLineColor(int color) {
        mLinePaint.setColor(color);
        invalidate();
    }

    public void setCursorWidth(int cursorWidth) {
        mCursorWidth = cursorWidth;
        invalidate();
    }

    /**
     * Drawn behind every box; the box for the next digit gets the selected state.
     */
    public void setItemBackground(Drawable background) {
        mItemBackground = background;
        invalidate();
    }

    /**
     * True leaves out the outline of boxes that hold a digit.
     */
    public void setHideLineWhenFilled(boolean hideLineWhenFilled) {
        mHideLineWhenFilled = hideLineWhenFilled;
        invalidate();
    }

    /**
     * True lets each new digit grow into its box.
     */
    public void setAnimationEnable(boolean enable) {
        mAnimationEnable = enable;
    }

    @Override
    public void setCursorVisible(boolean visible) {
        mCursorShown = visible;
        super.setCursorVisible(visible);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets TextView build its text layout, which editing still uses, then takes the size of
        // the boxes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example with 4 boxes 96 px wide, 16 px spacing and no padding: 4 * 96 + 3 * 16 = 432 px.
        // resolveSize then applies any EXACTLY or AT_MOST limit from the parent.
        int width = getPaddingLeft() + getPaddingRight() + mItemCount * mItemWidth + (mItemCount - 1) * mItemSpacing;
        int height = getPaddingTop() + getPaddingBottom() + mItemHeight;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Digits are always typed and deleted at the end.
        CharSequence text = getText();
        // The setSelection call runs this method again, but with both ends at the end of the text,
        // so it does not loop.
        if (text != null && (selStart != text.length() || selEnd != text.length())) {
            setSelection(text.length());
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Animates only when text grew and the change ends at the end of the text, meaning a digit
        // was appended. Deleting or replacing text starts nothing.
        if (mAnimationEnable && lengthAfter > lengthBefore && start + lengthAfter == text.length()) {
            if (mScaleAnimator != null) {
                mScaleAnimator.cancel();
            }
            mScaleAnimator = ValueAnimator.ofFloat(0.5f, 1f);
            mScaleAnimator.setDuration(150);
            mScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Goes from 0.5 to 1 over 150 ms. At the end the value is 1, so onDraw stops
                    // scaling.
                    mLastDigitScale = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mScaleAnimator.start();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Removed first so that repeated focus changes never queue more than one blink runnable.
        removeCallbacks(mBlink);
        if (focused) {
            postDelayed(mBlink, BLINK_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mBlink);
        if (mScaleAnimator != null) {
            mScaleAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence text = getText();
        int length = text == null ? 0 : text.length();
        Paint textPaint = getPaint();
        // onDraw never calls the superclass, so the shared text paint is given the state-dependent
        // text colour here on each draw.
        textPaint.setColor(getCurrentTextColor());
        mLinePaint.setStrokeWidth(mLineWidth);
        mCursorPaint.setColor(getCurrentTextColor());

        // The stroke is centred on the outline, so the rectangle is inset by half its width to
        // keep the line inside the box. A 2 px line insets 1 px on each side.
        float half = mLineWidth / 2f;
        for (int i = 0; i < mItemCount; i++) {
            // Example: box 2 with 96 px boxes and 16 px spacing starts at padding + 2 * 112 = 224
            // px.
            float left = getPaddingLeft() + i * (mItemWidth + mItemSpacing);
            float top = getPaddingTop();
            mItemRect.set(left + half, top + half, left + mItemWidth - half, top + mItemHeight - half);

            if (mItemBackground != null) {
                // Only the box at index length (the next digit) is selected, and only while
                // focused. When every box holds a digit, length equals the count and no box is
                // selected.
                mItemBackground.setState(i == length && isFocused() ? SELECTED_STATE_SET : EMPTY_STATE_SET);
                mItemBackground.setBounds((int) left, (int) top, (int) left + mItemWidth, (int) top + mItemHeight);
                mItemBackground.draw(canvas);
            }

            boolean filled = i < length;
            if (mLineWidth > 0 && !(filled && mHideLineWhenFilled)) {
                canvas.drawRoundRect(mItemRect, mItemRadius, mItemRadius, mLinePaint);
            }

            float cx = mItemRect.centerX();
            float cy = mItemRect.centerY();
            if (filled) {
                float textSize = textPaint.getTextSize();
                // Only the last digit is scaled. The text paint belongs to the TextView, so its
                // size is put back after drawing.
                boolean animate = i == length - 1 && mLastDigitScale < 1f;
                if (animate) {
                    textPaint.setTextSize(textSize * mLastDigitScale);
                }
                String digit = String.valueOf(text.charAt(i));
                float textWidth = textPaint.measureText(digit);
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                // Ascent is negative, so cy - (ascent + descent) / 2 sets the baseline that
                // centres the glyph vertically. Measuring the width centres it horizontally.
                canvas.drawText(digit, cx - textWidth / 2f, cy - (fm.ascent + fm.descent) / 2f, textPaint);
                if (animate) {
                    textPaint.setTextSize(textSize);
                }
            } else if (i == length && mCursorShown && isFocused() && (SystemClock.uptimeMillis() / BLINK_MS) % 2 == 0) {
                // The cursor is as tall as the text size and centred in the box of the next digit.
                float cursorHeight = textPaint.getTextSize();
                canvas.drawRect(cx - mCursorWidth / 2f, cy - cursorHeight / 2f, cx + mCursorWidth / 2f, cy + cursorHeight / 2f, mCursorPaint);
            }
        }
    }
}
