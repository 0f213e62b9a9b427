/*
 * A RelativeLayout that paints its own bubble body: a rounded rectangle inset by PADDING, filled
 * with a solid colour chosen by sender type. init, reached from every constructor, recomputes the
 * shared static sizes, turns on drawing for the group, builds a white fill paint and pads the
 * children inside the bubble. onSizeChanged stores the size that onDraw uses. setMessageSenderType
 * swaps both the paint colour and its shader, then redraws.
 */
package com.belbelio.android.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;
import com.zalteria.sdk.android.ZKMessage;

public class ZalteriaMessageBubbleLayout extends RelativeLayout {

    /**
     * Mutable statics shared by all instances of this class. init overwrites PADDING,
     * LEG_HALF_BASE, MIN_LEG_DISTANCE and the colours, while CORNER_RADIUS and STROKE_WIDTH stay
     * in raw pixels.
     */
    public static float CORNER_RADIUS = 5F;
    public static float LEG_HALF_BASE = 10F;
    public static float PADDING = 10F;
    public static float STROKE_WIDTH = 2F;
    public static int SHADOW_COLOR = Color.argb(100, 0, 0, 0);
    public static int SHADOW_SNAP_CHAT_COLOR = Color.argb(100, 0, 0, 0);

    public static float MIN_LEG_DISTANCE = PADDING + LEG_HALF_BASE;

    private Paint mFillPaint = null;
    private final Path mPath = new Path();
    /**
     * Filled only by onSizeChanged. onDraw uses these instead of the canvas size.
     */
    private int mHeight;
    private int mWidth;

    public ZalteriaMessageBubbleLayout(Context context) {
        this(context, null);
    }

    private int dpToPx(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void init(Context context, AttributeSet attrs) {
        PADDING = dpToPx(10F);
        SHADOW_COLOR = context.getResources().getColor(R.color.white);
        SHADOW_SNAP_CHAT_COLOR = context.getResources().getColor(R.color.msg_snap_chat_button_text_color);
        LEG_HALF_BASE = dpToPx(18F);
        MIN_LEG_DISTANCE = PADDING + LEG_HALF_BASE;

        // A null paint gives a plain software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // A view group skips onDraw unless it has a background, and the bubble is painted there.
        setWillNotDraw(false);

        mFillPaint = new Paint();
        mFillPaint.setColor(Color.WHITE);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mFillPaint.setStrokeWidth(STROKE_WIDTH);
        // A gradient with the same colour at both ends acts as a solid fill. The shader is what
        // gets painted, so a colour change must replace it as well as the colour.
        mFillPaint.setShader(new LinearGradient(100, 0, 100, 200, Color.WHITE, Color.WHITE, Shader.TileMode.CLAMP));
        // Padding equal to the inset keeps child views inside the rounded rectangle.
        setPadding((int) PADDING, (int) PADDING, (int) PADDING, (int) PADDING);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        float width = mWidth;
        float height = mHeight;

        mPath.rewind();
        // Example: a size of 300 × 120 with PADDING 10 gives a rect from (10,10) to (290,110).
        mPath.addRoundRect(new RectF(PADDING, PADDING, width - PADDING, height - PADDING), CORNER_RADIUS, CORNER_RADIUS, Path.Direction.CW);
        // Shrinks the bubble about its centre by STROKE_WIDTH px per axis. At width 300 the factor
        // is 298/300.
        canvas.scale((width - STROKE_WIDTH) / width, (height - STROKE_WIDTH) / height, width / 2f, height / 2f);
        canvas.drawPath(mPath, mFillPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setMessageSenderType(ZKMessage.ZKMessageSenderType messageSenderType) {
        // Other sender types leave the paint as it was, but still trigger a redraw.
        if (messageSenderType == ZKMessage.ZKMessageSenderType.Self) {
            int selfColor = Utility.getResource().getColor(R.color.msg_box_bg);
            mFillPaint.setColor(selfColor);
            mFillPaint.setShader(new LinearGradient(100, 0, 100, 200, selfColor, selfColor, Shader.TileMode.CLAMP));
        } else if (messageSenderType == ZKMessage.ZKMessageSenderType.Others) {
            int othersColor = Utility.getResource().getColor(R.color.msg_others_box_color);
            mFillPaint.setColor(othersColor);
            mFillPaint.setShader(new LinearGradient(100, 0, 100, 200, othersColor, othersColor, Shader.TileMode.CLAMP));
        }

        invalidate();
    }

    public void snapChat(boolean isSnapChat) {
    }

    public ZalteriaMessageBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ZalteriaMessageBubbleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
}
