/*
 * Keeps a single-line text view's text within its width. It shrinks the text size in 1 px steps,
 * at most down to half the size the view had after construction. The size is recomputed on
 * measure, on a width change and on every text change. Each recompute starts again from the
 * original size, so shorter text can grow back. When the minimum is reached, ellipsizing at the
 * start is turned on; otherwise it is turned off.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ZalteriaAutoResizeTextView extends ZalteriaTextView {

    /**
     * Both are captured once in init and not changed afterwards. The minimum is half the starting
     * size.
     */
    private float mMinTextSizeInPx;
    private float mCurrentTextSizeInPx;
    private TextPaint mPaint;

    public ZalteriaAutoResizeTextView(final Context context) {
        super(context);
        init();
    }

    public ZalteriaAutoResizeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZalteriaAutoResizeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Resize the font so the specified text fits in the text box, assuming the text box has the specified width.
     */
    private void calculateTextSize(final String text, final int textViewWidth) {
        // A width of 0 skips everything, which is the case for text changes before the first
        // layout.
        if (textViewWidth > 0) {
            int avalWidth = textViewWidth - getPaddingLeft() - getPaddingRight();
            float scala = 1.0f;
            float trySize = mCurrentTextSizeInPx;
            mPaint.setTextSize(mCurrentTextSizeInPx);
            mPaint.setTypeface(getTypeface());
            // Starting at 40 px with a 20 px minimum, text 300 px wide at 40 px in 250 px of space
            // shrinks to about 33 px. Text that still doesn't fit stops at exactly 20 px through
            // the clamp below.
            while (trySize > mMinTextSizeInPx && (mPaint.measureText(text) > avalWidth)) {
                trySize -= scala;
                if (trySize <= mMinTextSizeInPx) {
                    trySize = mMinTextSizeInPx;
                    mPaint.setTextSize(trySize);
                    break;
                }
                mPaint.setTextSize(trySize);
            }

            // The exact float comparison matches because the clamp assigns mMinTextSizeInPx
            // itself.
            if (trySize == mMinTextSizeInPx) {
                setEllipsize(TextUtils.TruncateAt.START);
            } else {
                setEllipsize(null);
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
        }
    }

    private void init() {
        // getPaint returns the view's own TextPaint, so trial sizes are set on it directly.
        // setTextSize then applies the chosen size through the TextView.
        mPaint = getPaint();

        mCurrentTextSizeInPx = getTextSize();
        mMinTextSizeInPx = mCurrentTextSizeInPx / 2.0f;

        setSingleLine(true);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The measured width is forced to the spec size whatever the mode, and the text is fitted
        // to that same width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = getMeasuredHeight();
        final String text = getText().toString();
        calculateTextSize(text, width);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Only a width change triggers refitting; a height-only change does not.
        if (w != oldw) {
            final String text = getText().toString();
            final int width = w;
            calculateTextSize(text, width);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
        super.onTextChanged(text, start, before, count);
        calculateTextSize(text.toString(), getWidth());
    }
}
