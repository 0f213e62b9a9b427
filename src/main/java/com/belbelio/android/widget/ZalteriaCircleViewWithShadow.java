/*
 * Draws a circle with a soft shadow: an outer circle in the border color carrying a shadow layer,
 * with an inner circle in the background color inset by the space value to leave a ring. The view
 * renders in a software layer, which Paint.setShadowLayer needs for shapes on hardware-accelerated
 * views before API 28. setBGColor recolors the inner circle and redraws.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;

public class ZalteriaCircleViewWithShadow extends View {

    private Paint mWhitePaint;
    private int mCircleSize = 50;
    private int mSpace = 1;
    private Paint mBGPaint;

    public ZalteriaCircleViewWithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ZalteriaCircleViewWithShadow(Context context) {
        super(context);
        init(context, null);
    }

    public void init(Context context, AttributeSet attrs) {
        if (null != attrs) {
            TypedArray array = context.getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.ZalteriaCircleViewWithShadow, 0, 0);
            try {
                // Read as dp. It defaults to 1.
                mSpace = array.getInteger(R.styleable.ZalteriaCircleViewWithShadow_zalteria_shadow_space, 1);
            } finally {
                array.recycle();
            }
        }

        mWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWhitePaint.setColor(ContextCompat.getColor(context, R.color.home_profile_item_border_color));
        mWhitePaint.setStyle(Paint.Style.FILL);
        mWhitePaint.setAntiAlias(true);

        mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBGPaint.setAntiAlias(true);
        mBGPaint.setColor(ContextCompat.getColor(context, R.color.home_profile_item_shadow_bg_color));
        mBGPaint.setStyle(Paint.Style.FILL);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double radiusFactor = 0.1;
        // The shadow blur is 10% of the width, reset on each draw so it follows size changes;
        // width 100 gives a blur of 10.
        mWhitePaint.setShadowLayer((int) (getWidth() * radiusFactor), 0, 0, ContextCompat.getColor(getContext(), R.color.home_profile_item_shadow_color));

        // The space value is converted to pixels, and ten times that is kept clear around the
        // circle for the shadow. At 2 px per dp with space 1, that is 20 px, so width 100 gives an
        // outer radius of 30 and an inner radius of 28.
        float space = Utility.convertDpToPixel(mSpace);
        int shadowSize = (int) (10 * space);

        // The radius comes from the width alone, while the center uses both dimensions.
        int radius = getWidth() / 2 - shadowSize;

        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, mWhitePaint);
        // The inner circle is drawn second, leaving only a ring of the outer color, space pixels
        // wide, around it.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius - space, mBGPaint);
    }

    public void setBGColor(int color) {
        mBGPaint.setColor(color);
        invalidate();
    }

    public void setSize(int size) {
        mCircleSize = size;
        invalidate();
    }
}
