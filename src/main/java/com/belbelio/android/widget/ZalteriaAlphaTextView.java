/*
 * A text cell that draws one value string itself, centered both ways in a bold paint, on top of
 * whatever the parent class draws. init clears the TextView's own text, so only the value given to
 * setValue appears. setValue stores that value and schedules a redraw.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaFont;

public class ZalteriaAlphaTextView extends ZalteriaTextView {

    private String mTextValue;
    private View view;
    private Paint mPaint;

    public ZalteriaAlphaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ZalteriaAlphaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZalteriaAlphaTextView(Context context) {
        super(context, null);
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint();
        mPaint.setColor(Utility.getResource().getColor(R.color.CONTACT_GRIP_ALPHA_text_color));
        mPaint.setAntiAlias(true);
        float textSize = Utility.convertSpToPixel(22);
        mPaint.setTextSize(textSize);
        mPaint.setStyle(Paint.Style.FILL);
        // With centered alignment, the x passed to drawText is the middle of the text, so width/2
        // centers it.
        mPaint.setTextAlign(Paint.Align.CENTER);

        mPaint.setTypeface(ZalteriaFont.getBoldFont());
        mPaint.setFakeBoldText(false);
        // The inherited text is emptied, so the parent draws no text of its own under the value.
        setText("");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();

        if (!TextUtils.isEmpty(mTextValue)) {
            Rect rect = new Rect();
            mPaint.getTextBounds(mTextValue, 0, mTextValue.length(), rect);
            // Puts the baseline so the glyph bounds straddle the middle. For height 60 and bounds
            // 16 px tall the baseline is 38, so the glyph spans 22 to 38 around 30; glyphs that
            // descend below the baseline sit lower.
            float y = (height + rect.height()) * 0.5f;
            canvas.drawText(mTextValue, width * 0.5f, y, mPaint);
        }
    }

    public void setValue(String value) {
        mTextValue = value;
        invalidate();
    }
}
