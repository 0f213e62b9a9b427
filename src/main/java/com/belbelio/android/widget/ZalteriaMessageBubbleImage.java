/*
 * An ImageView that draws its picture clipped to a rounded rectangle inset by PADDING on every
 * side. Each onDraw reads the bitmap from the current BitmapDrawable, or falls back to a
 * placeholder decoded at construction. It scales that bitmap to the view size and installs it as a
 * BitmapShader on the fill paint. When the snapChat flag is set, an outline in
 * SHADOW_SNAP_CHAT_COLOR is painted under the slightly shrunk fill. The constructors run init,
 * which recomputes the shared static sizes and colours, builds the paints and the leg prototype
 * and applies padding. Leg side and offset are stored by setBubbleParams and setMessageSenderType,
 * and renderBubbleLegMatrix turns them into a transform for the prototype leg.
 */
package com.belbelio.android.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belbelio.android.R;
import com.zalteria.sdk.android.ZKMessage;

public class ZalteriaMessageBubbleImage extends ImageView {

    /**
     * The side of the bubble a leg attaches to. NONE is handled by the default branches in
     * renderBubbleLegMatrix.
     */
    public enum BubbleLegOrientation {
        TOP, LEFT, RIGHT, BOTTOM, NONE;
    }

    /**
     * Receives configuration changes forwarded from onConfigurationChanged.
     */
    public interface BubbleLayoutChangeListener {
        public void onConfigurationChanged(Configuration newConfig);
    }

    /**
     * These are mutable statics. init overwrites PADDING, LEG_HALF_BASE, MIN_LEG_DISTANCE and both
     * colours, so every instance sees the values from the latest init. CORNER_RADIUS and
     * STROKE_WIDTH stay in raw pixels.
     */
    public static float CORNER_RADIUS = 5F;
    public static float LEG_HALF_BASE = 10F;
    public static float PADDING = 10F;
    public static float STROKE_WIDTH = 2F;
    public static int SHADOW_COLOR = Color.argb(100, 0, 0, 0);
    public static int SHADOW_SNAP_CHAT_COLOR = Color.argb(100, 0, 0, 0);

    /**
     * Worked out from the defaults (20) when the class loads. init recomputes it after dp
     * conversion: at density 2 it becomes 20 + 36 = 56.
     */
    public static float MIN_LEG_DISTANCE = PADDING + LEG_HALF_BASE;

    private Paint mFillPaint = null;
    private final Path mPath = new Path();
    private final Path mBubbleLegPrototype = new Path();
    private final Paint mPaint = new Paint(Paint.DITHER_FLAG);
    private BubbleLayoutChangeListener mBubbleLayoutChangeListener = null;
    /**
     * Used as a pixel distance along the edge. Because renderBubbleLegMatrix takes the larger of
     * this and MIN_LEG_DISTANCE, the default 0.75 always gives way to MIN_LEG_DISTANCE.
     */
    private float mBubbleLegOffset = 0.75F;
    private BubbleLegOrientation mBubbleOrientation = BubbleLegOrientation.TOP;
    private Bitmap mImage;
    private BitmapShader mShader;
    /**
     * Decoded by the two- and three-argument constructors after init. The one-argument constructor
     * reaches it through the two-argument one.
     */
    public final Bitmap mDefaultBGBitmap;
    private boolean mIsSnapChat = false;

    /**
     * Builds a new bitmap scaled to the current view width and height, without filtering. CLAMP
     * repeats edge pixels if the shape extends past it.
     */
    private BitmapShader createBitmapShader(Bitmap bitmap, Canvas canvas) {
        return new BitmapShader(Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    public ZalteriaMessageBubbleImage(Context context) {
        this(context, null);
    }

    /**
     * Adds 0.5 and then truncates, so positive values round to the nearest pixel. For example, 10
     * dp at density 1.5 gives 15.5, stored as 15.
     */
    private int dpToPx(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void init(Context context, AttributeSet attrs) {
        // Written to the shared statics, so the last view to initialise sets PADDING for all
        // instances.
        PADDING = dpToPx(10F);
        SHADOW_COLOR = context.getResources().getColor(R.color.white);
        SHADOW_SNAP_CHAT_COLOR = context.getResources().getColor(R.color.msg_snap_chat_button_text_color);
        LEG_HALF_BASE = dpToPx(18F);
        MIN_LEG_DISTANCE = PADDING + LEG_HALF_BASE;

        mPaint.setColor(SHADOW_COLOR);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(STROKE_WIDTH);

        // Uses a software layer with this paint. The call below replaces the layer paint with
        // mFillPaint.
        setLayerType(ZalteriaMessageBubbleImage.LAYER_TYPE_SOFTWARE, mPaint);

        mFillPaint = new Paint(mPaint);
        mFillPaint.setColor(Color.WHITE);
        // A gradient with the same colour at both ends paints solid white. onDraw replaces this
        // shader with the bitmap shader.
        mFillPaint.setShader(new LinearGradient(100, 0, 100, 200, Color.WHITE, Color.WHITE, Shader.TileMode.CLAMP));

        setLayerType(ZalteriaMessageBubbleImage.LAYER_TYPE_SOFTWARE, mFillPaint);

        // Must run after PADDING is converted, since the prototype's coordinates are multiples of
        // PADDING.
        renderBubbleLegPrototype();
        setPadding((int) PADDING, (int) PADDING, (int) PADDING, (int) PADDING);
    }

    /**
     * The offset is clamped to the range from MIN_LEG_DISTANCE to the edge length minus
     * MIN_LEG_DISTANCE, then placed on the chosen edge. The prototype is rotated about its tip at
     * the origin and then moved there. Example: TOP, width 200, offset 0.75, MIN 56 gives max 56,
     * x = min(56, 144) = 56, y 0, rotated 90 so the leg body runs downward. NONE takes the LEFT
     * position with no rotation.
     */
    private Matrix renderBubbleLegMatrix(float canvasWidth, float canvasHeight) {
        float max = Math.max(mBubbleLegOffset, MIN_LEG_DISTANCE);
        float x = 0;
        float y = 0;

        switch (mBubbleOrientation) {
            case BOTTOM:
                x = Math.min(max, canvasWidth - MIN_LEG_DISTANCE);
                y = canvasHeight;
                break;
            case LEFT:
                x = 0;
                y = Math.min(max, canvasHeight - MIN_LEG_DISTANCE);
                break;
            case RIGHT:
                x = canvasWidth;
                y = Math.min(max, canvasHeight - MIN_LEG_DISTANCE);
                break;
            case TOP:
                x = Math.min(max, canvasWidth - MIN_LEG_DISTANCE);
                y = 0;
                break;
            default:
                x = 0;
                y = Math.min(max, canvasHeight - MIN_LEG_DISTANCE);
                break;
        }

        Matrix result = new Matrix();

        switch (mBubbleOrientation) {
            case BOTTOM:
                result.postRotate(270);
                break;
            case LEFT:
                break;
            case RIGHT:
                result.postRotate(180);
                break;
            case TOP:
                result.postRotate(90);
                break;
            default:
                break;
        }

        result.postTranslate(x, y);
        return result;
    }

    /**
     * The tip is at the origin and the base lies at x = 3·PADDING, spanning ±1.5·PADDING, so
     * unrotated it widens toward +x. The calls append to the path and init calls this once.
     */
    private void renderBubbleLegPrototype() {
        mBubbleLegPrototype.moveTo(0F, 0F);
        mBubbleLegPrototype.lineTo(PADDING * 3F, -(PADDING * 1.5F));
        mBubbleLegPrototype.lineTo(PADDING * 3F, (PADDING * 1.5F));
        mBubbleLegPrototype.close();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mBubbleLayoutChangeListener != null) {
            mBubbleLayoutChangeListener.onConfigurationChanged(newConfig);
        }
    }

    @SuppressLint("DrawAllocation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas size stands in for the view size in the inset and scale maths below.
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        // getDrawable must be null or a BitmapDrawable; any other drawable type makes this cast
        // throw ClassCastException.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();

        // With no drawable, mImage keeps its previous bitmap.
        if (bitmapDrawable != null) {
            mImage = bitmapDrawable.getBitmap();
        }

        // Either branch makes a fresh scaled bitmap and shader on every draw, using the
        // placeholder when there is no image.
        if (mImage != null) {
            mFillPaint.setColor(Color.WHITE);
            mShader = createBitmapShader(mImage, canvas);
            mFillPaint.setShader(mShader);

            setLayerType(ZalteriaMessageBubbleImage.LAYER_TYPE_SOFTWARE, mFillPaint);
        } else {
            mFillPaint.setColor(Color.WHITE);
            mShader = createBitmapShader(mDefaultBGBitmap, canvas);
            mFillPaint.setShader(mShader);

            setLayerType(ZalteriaMessageBubbleImage.LAYER_TYPE_SOFTWARE, mFillPaint);
        }

        // perform rendering
        mPath.rewind();
        // Example: a 200 × 100 canvas with PADDING 10 gives a rect from (10,10) to (190,90).
        mPath.addRoundRect(new RectF(PADDING, PADDING, width - PADDING, height - PADDING), CORNER_RADIUS, CORNER_RADIUS, Path.Direction.CW);
        // The outline is drawn before the canvas is scaled, so it stays full size under the shrunk
        // fill.
        if (mIsSnapChat) {
            mPaint.setColor(SHADOW_SNAP_CHAT_COLOR);
            canvas.drawPath(mPath, mPaint);
        }
        // Shrinks everything drawn after this about the centre by STROKE_WIDTH px overall. With
        // width 200 the factor is 0.99, so x 10 maps to 10.9, leaving about a 0.9 px rim of
        // outline visible.
        canvas.scale((width - STROKE_WIDTH) / width, (height - STROKE_WIDTH) / height, width / 2f, height / 2f);
        canvas.drawPath(mPath, mFillPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setBubbleLayoutChangeListener(BubbleLayoutChangeListener bubbleLayoutChangeListener) {
        mBubbleLayoutChangeListener = bubbleLayoutChangeListener;
    }

    /**
     * No invalidate here, so the values apply at the next draw.
     */
    public void setBubbleParams(BubbleLegOrientation orientation, float legOffset) {
        mBubbleLegOffset = legOffset;
        mBubbleOrientation = orientation;
    }

    /**
     * Whether mImage takes bm or the placeholder depends on mImage being null beforehand. onDraw
     * then replaces mImage with the drawable's bitmap whenever getDrawable returns a
     * BitmapDrawable.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        if (mImage == null) {
            mImage = mDefaultBGBitmap;
        } else {
            mImage = bm;
        }
        super.setImageBitmap(bm);
        invalidate();
    }

    public void setMessageSenderType(ZKMessage.ZKMessageSenderType messageSenderType) {
        // Self puts the leg on the right and Others on the left. Other values keep the current
        // orientation.
        if (messageSenderType == ZKMessage.ZKMessageSenderType.Self) {
            mBubbleOrientation = BubbleLegOrientation.RIGHT;
        } else if (messageSenderType == ZKMessage.ZKMessageSenderType.Others) {
            mBubbleOrientation = BubbleLegOrientation.LEFT;
        }
        invalidate();
    }

    /**
     * Does not invalidate. The outline appears or disappears at the next draw.
     */
    public void snapChat(boolean isSnapChat) {
        mIsSnapChat = isSnapChat;
    }

    public ZalteriaMessageBubbleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        mDefaultBGBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo);
    }

    public ZalteriaMessageBubbleImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        mDefaultBGBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo);
    }
}
