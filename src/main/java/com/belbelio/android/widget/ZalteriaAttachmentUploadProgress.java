/*
 * Draws a horizontal progress bar: a light grey track with a theme-colored fill over it. The
 * fill's width is proportional to the value set through setPercentageValue, out of a maximum of
 * 100. Each call to setPercentageValue schedules a redraw.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belbelio.android.R;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;

public class ZalteriaAttachmentUploadProgress extends View {

    private Paint mUnSelectPaint;
    private Paint mProgressPaintPaint;
    private int mPercentage = 0;
    private int mMaxValue = 100;

    public ZalteriaAttachmentUploadProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ZalteriaAttachmentUploadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZalteriaAttachmentUploadProgress(Context context) {
        super(context, null);
        init(context);
    }

    private void init(final Context context) {
        mUnSelectPaint = new Paint();
        mUnSelectPaint.setColor(Utility.getResource().getColor(R.color.light_grey));
        mUnSelectPaint.setAntiAlias(true);
        mUnSelectPaint.setStyle(Paint.Style.FILL);

        mProgressPaintPaint = new Paint();
        mProgressPaintPaint.setColor(ThemeUtil.getThemeBaseColor());
        mProgressPaintPaint.setAntiAlias(true);
        mProgressPaintPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();

        // With width 300, each unit of the value is 3 px, so 40 fills 120 px. The value is not
        // clamped to 0..100.
        float widthRatio = (float) width / mMaxValue;

        float scaledValue = widthRatio * mPercentage;
        // The track stops 2 px above the bottom, while the fill, drawn second and on top, spans
        // the full height.
        canvas.drawRect(0, 0, width, height - 2, mUnSelectPaint);
        canvas.drawRect(0, 0, scaledValue, height, mProgressPaintPaint);
    }

    public void setPercentageValue(int percentageValue) {
        mPercentage = percentageValue;
        invalidate();
    }

}
