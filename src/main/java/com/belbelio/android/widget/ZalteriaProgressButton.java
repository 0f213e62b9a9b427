/*
 * Draws a recording button as a text view whose label, elapsed time, remaining time and progress
 * bar are all painted by hand in onDraw. The label comes from the layout's android:text attribute
 * or from setCenterText. setPercentageValue and setMaxVlaue drive both the bar width and the two
 * times, and startRecord and stopRecord turn the bar and the remaining time on and off. Touches
 * become press and release callbacks for the view and listener given to setParentView, and while
 * pressed the drawn text moves down two pixels.
 */
package com.belbelio.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belbelio.android.R;
import com.belbelio.android.interfaces.ZalteriaClickTagInterface;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaFont;

public class ZalteriaProgressButton extends ZalteriaTextView implements ZalteriaClickTagInterface {
    private int mAlphaSize;
    private Paint mKeyNumberPaint;
    private Paint mKeyalphaPaint;
    private int mNumberSize;
    private OnZalteriaRecordButtonClickListener mOnClickListener;
    private boolean mIsRecording;
    private Paint mRightTextaPaint;
    private String mTextValue;
    private boolean mIsPressed = false;
    private int mPercentage = 0;
    private View mView;
    private Paint mProgressPaintPaint;
    private int mMaxValue = 100;

    /**
     * The three-argument form does not read the text attribute, so mTextValue stays null until
     * setCenterText, and onDraw then draws an empty string.
     */
    public ZalteriaProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ZalteriaProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs.getAttributeCount() > 0) {
            // A resource reference comes back as "@" followed by the numeric id, which is parsed;
            // anything else, such as "#" or "*", is kept as literal text.
            String textId = attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
                    "text");
            if (!TextUtils.isEmpty(textId)) {
                if (!textId.startsWith("@")) {
                    mTextValue = textId;
                } else {
                    textId = textId.replace("@", "");
                    // parseInt throws NumberFormatException if what follows "@" is not a plain
                    // number.
                    int resId = Integer.parseInt(textId);
                    if (resId != -1) {
                        mTextValue = Utility.getStringResource(resId);
                    }
                }

            }
        }
        init(context);
    }

    public ZalteriaProgressButton(Context context) {
        // Passing null attributes straight to the superclass skips the text parsing done by the
        // two-argument constructor.
        super(context, null);
        init(context);
    }

    /**
     * Builds the four paints used by onDraw: a centred label paint capped at 22sp, a left-aligned
     * elapsed-time paint, a right-aligned remaining-time paint with the same 16dp size and colour,
     * and the progress fill paint.
     */
    private void init(Context context) {
        mNumberSize = (int) Utility.convertSpToPixel(22);
        mAlphaSize = (int) Utility.convertDpToPixel(16);
        mKeyNumberPaint = new Paint();
        mKeyNumberPaint.setColor(Utility.getResource()
                .getColor(R.color.msg_audio_progress_text_color));
        mKeyNumberPaint.setAntiAlias(true);
        mKeyNumberPaint.setTextSize(mNumberSize);
        mKeyNumberPaint.setStyle(Paint.Style.FILL);
        mKeyNumberPaint.setTextAlign(Paint.Align.CENTER);
        mKeyNumberPaint.setTypeface(ZalteriaFont.getItalicFont());

        mKeyalphaPaint = new Paint();
        mKeyalphaPaint.setColor(Utility.getResource().getColor(
                R.color.msg_audio_progress_time_text_color));
        mKeyalphaPaint.setAntiAlias(true);
        mKeyalphaPaint.setTextSize(mAlphaSize);
        mKeyalphaPaint.setStyle(Paint.Style.FILL);
        mKeyalphaPaint.setTextAlign(Paint.Align.LEFT);
        mKeyalphaPaint.setTypeface(ZalteriaFont.getItalicFont());
        mKeyalphaPaint.setFakeBoldText(true);

        mRightTextaPaint = new Paint();
        mRightTextaPaint.setColor(Utility.getResource().getColor(
                R.color.msg_audio_progress_time_text_color));
        mRightTextaPaint.setAntiAlias(true);
        mRightTextaPaint.setTextSize(mAlphaSize);
        mRightTextaPaint.setStyle(Paint.Style.FILL);
        mRightTextaPaint.setTextAlign(Paint.Align.RIGHT);
        mRightTextaPaint.setTypeface(ZalteriaFont.getItalicFont());
        mRightTextaPaint.setFakeBoldText(true);

        mProgressPaintPaint = new Paint();
        mProgressPaintPaint.setColor(Utility.getResource().getColor(R.color.record_progress_color));
        mProgressPaintPaint.setAntiAlias(true);
        mProgressPaintPaint.setTextSize(mAlphaSize);
        mProgressPaintPaint.setStyle(Paint.Style.FILL);
        mProgressPaintPaint.setTextAlign(Paint.Align.CENTER);
        mProgressPaintPaint.setTypeface(ZalteriaFont.getRegularFont());
        mProgressPaintPaint.setFakeBoldText(true);
        // Empties the inherited text so super.onDraw paints no label of its own; mTextValue,
        // including any value parsed from attributes, is what onDraw shows.
        setText("");
    }

    @Override
    @SuppressWarnings("SuspiciousNameCombination")
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int widht = getWidth();
        int height = getHeight();
        if (mIsRecording) {
            // The bar width scales the view width by mPercentage out of mMaxValue. For example,
            // width 300, max 100 and percentage 25 give 75 pixels.
            float fwidth = ((float) widht / mMaxValue) * mPercentage;
            if (!Utility.isVykeApp()) {
                // Both gradient stops share one colour, so the bar is a uniform fill; once set,
                // the shader replaces the paint's own colour for every later draw.
                LinearGradient linearGradient = new LinearGradient(0, 0, fwidth, height, 0x1AFFFFFF,
                        0x1AFFFFFF, Shader.TileMode.CLAMP);
                mProgressPaintPaint.setDither(true);
                mProgressPaintPaint.setShader(linearGradient);
            }
            canvas.drawRoundRect(new RectF(0, 0, fwidth, height), 5, 5, mProgressPaintPaint);
        }

        // The height is split into twelfths: the label size is seven of them less a quarter of the
        // height of "1" at the current size, and the baseline sits one and a half twelfths down
        // plus that size. For height 120 and a "1" 20 pixels tall, h is 10, textSize is 70 - 5 =
        // 65 and the baseline is at 80.
        int h = height / 12;
        Rect bounds = new Rect();
        mKeyNumberPaint.getTextBounds("1", 0, 1, bounds);
        int textSize = (h * 7) - (bounds.height() >> 2);
        // The computed size is applied only when it does not exceed the 22sp cap; otherwise the
        // paint keeps its current size, but the baseline below still uses the computed value.
        if (textSize <= mNumberSize) {
            mKeyNumberPaint.setTextSize(textSize);
        }
        if (mTextValue == null) {
            mTextValue = "";
        }
        canvas.drawText(mTextValue,
                widht / 2,
                mIsPressed ? (float) (h * 1.5) + textSize + 2.0F : (float) (h * 1.5) + textSize,
                mKeyNumberPaint);

        // mPercentage also counts elapsed seconds, so 75 is shown as 01:15 at x = 30. While
        // recording, the remaining mMaxValue - mPercentage seconds appear with a leading minus,
        // right-aligned 30 pixels from the right edge.
        if (mPercentage > 0) {
            canvas.drawText(DateUtils.formatElapsedTime(mPercentage), 30.0F,
                    mIsPressed ? (float) (h * 1.5) + textSize + 2.0F : (float) (h * 1.5)
                            + textSize, mKeyalphaPaint);
            if (mIsRecording) {
                canvas.drawText(
                        "-" + DateUtils.formatElapsedTime(mMaxValue - mPercentage),
                        widht - 30,
                        mIsPressed ? (float) (h * 1.5) + textSize + 2.0F : (float) (h * 1.5)
                                + textSize, mRightTextaPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only DOWN and UP reach the listener, and only after setParentView supplied both the view
        // and the listener. CANCEL only redraws the button released. Returning true keeps the UP
        // event coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mView != null && mOnClickListener != null) {
                    mIsPressed = true;
                    mView.setBackgroundResource(R.drawable.audio_progress_pressed);
                    mOnClickListener.onZalteriaKeyclick(mView, false);
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mView != null && mOnClickListener != null) {
                    mIsPressed = false;
                    mView.setBackgroundResource(R.drawable.audio_progress_normal);
                    mOnClickListener.onZalteriaKeyclick(mView, true);
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mView != null && mOnClickListener != null) {
                    mIsPressed = false;
                    mView.setBackgroundResource(R.drawable.audio_progress_normal);
                    invalidate();
                }
                break;

        }
        return true;
    }

    public void setCenterText(String text) {
        this.mTextValue = text;
        invalidate();
    }

    /**
     * Sets the total that both the bar width and the remaining time are measured against; it does
     * not redraw, so the change shows at the next draw.
     */
    public void setMaxVlaue(int maxValue) {
        mMaxValue = maxValue;
    }

    /**
     * Until both are set, onTouchEvent consumes touches but otherwise ignores them.
     */
    public void setParentView(View view, OnZalteriaRecordButtonClickListener listener) {
        this.mView = view;
        this.mOnClickListener = listener;
    }

    /**
     * The value is both the bar numerator and the elapsed seconds; zero hides both time labels.
     */
    public void setPercentageValue(int percentage) {
        this.mPercentage = percentage;
        invalidate();
    }

    /**
     * Shows the progress bar and the remaining time from the next draw on.
     */
    public void startRecord() {
        mIsRecording = true;
        invalidate();
    }

    public void stopRecord() {
        mIsRecording = false;
        invalidate();
    }

    /**
     * Called with isTouchEnd false on press and true on release; cancelled touches never call it.
     */
    public interface OnZalteriaRecordButtonClickListener {
        void onZalteriaKeyclick(View view, boolean isTouchEnd);
    }
}
