/*
 * Draws a circular avatar inside a square whose side is the smaller measured dimension, in one of
 * two modes. drawRoundChar switches to text mode, which draws a filled disc in the given colour, a
 * centred string and a border ring. Any setImage call clears that text and returns to image mode.
 * There onDraw converts the current drawable to a bitmap, scales it to the square and paints it
 * through a shader as a disc, optionally over a background colour, with the same ring. With no
 * bitmap it draws a plain disc in a secondary text colour.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.belbelio.android.R;
import com.belbelio.android.util.ImageUtil;
import com.belbelio.android.util.Utility;
import com.jaltebex.VykeApplication;

public class ZalteriaRoundImageView extends ImageView {

    private static final float SHADE_FACTOR = 0.9f;
    private static final int STROKE_WIDTH = 1;

    private Paint mDefaultPaint;
    private Paint mShaderPaint;
    private Bitmap mBGImage;
    private int mSquareSide;
    private boolean mNeedOverlay = false;
    private RectF mRect = new RectF();
    private RectF mBorderRect = new RectF();
    private Paint mBorderPaint;
    private int mBGColor = -1;
    private int mTextSize = -1;
    /**
     * Border width in pixels; onDraw derives the ring's inset from it, and the stroke too unless
     * profile mode is on.
     */
    private float mBorderWidth = STROKE_WIDTH;
    private boolean mIsProfile;
    private Paint mTextPaint;
    private String mTextValue;
    private Paint mTextBorderPaint;

    public ZalteriaRoundImageView(Context context) {
        super(context);
        init();
    }

    public ZalteriaRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZalteriaRoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Scales each RGB channel by 0.9 and makes the result opaque, so a channel of 200 becomes 180.
     */
    private int getDarkerShade(int color) {
        return Color.rgb((int) (SHADE_FACTOR * Color.red(color)),
                (int) (SHADE_FACTOR * Color.green(color)),
                (int) (SHADE_FACTOR * Color.blue(color)));
    }

    private void init() {
        mDefaultPaint = new Paint();
        mDefaultPaint = new Paint();
        mDefaultPaint.setAntiAlias(true);

        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeCap(Paint.Cap.ROUND);

        mShaderPaint = new Paint();
        mShaderPaint.setAntiAlias(true);
        mShaderPaint.setColor(Utility.getResource().getColor(R.color.black_40));
        mShaderPaint.setStyle(Paint.Style.FILL);
        mNeedOverlay = false;
        mTextPaint = new Paint();
        mTextBorderPaint = new Paint();
        mTextBorderPaint.setAntiAlias(true);
        mTextPaint.setColor(Utility.getResource().getColor(
                R.color.empty_image_char_text_color));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * EXACTLY and AT_MOST take the offered size, while UNSPECIFIED falls back to the last
     * mSquareSide, which starts at 0. Only the height gets the extra two pixels, so an exact 100
     * by 100 spec measures 100 wide and 102 high.
     */
    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int measureSpecHeight = mSquareSide;
        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            measureSpecHeight = size;
        }
        return measureSpecHeight + 2; // For the border.
    }

    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int measureSpecWidth = mSquareSide;

        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            // The parent has determined the size for the child.
            measureSpecWidth = specSize;
        }
        return measureSpecWidth;
    }

    public void drawOverlay(boolean value) {
        this.mNeedOverlay = value;
        invalidate();
    }

    public void drawRoundChar(String text) {
        drawRoundChar(text, Utility.getColorResource(R.color.empty_image_char_bg_color));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // halfWidth divides as integers before the float conversion, so a side of 101 gives 50.
        // innerWidth is half the border, plus one when the border is not a whole even number:
        // border 1 gives 1.5, border 2 gives 1, and border 0 gives 0.
        final float halfWidth = mSquareSide / 2;
        final float innerWidth = mBorderWidth > 0 ? mBorderWidth / 2 + (mBorderWidth % 2 != 0 ? 1
                : 0) : 0;
        if (!TextUtils.isEmpty(mTextValue)) {
            String shownText = mTextValue;
            // The E_M_P_T_Y marker keeps the coloured disc and the ring but draws no letter.
            if (mTextValue.equalsIgnoreCase("E_M_P_T_Y")) {
                shownText = "";
            }
            canvas.drawCircle(halfWidth, halfWidth, halfWidth - innerWidth, mTextBorderPaint);
            int width = getWidth();
            int height = getHeight();
            // -1 means no explicit size, so the text is half the view height.
            int textSize = mTextSize == -1 ? height / 2 : mTextSize;
            mTextPaint.setTextSize(textSize);
            // The baseline is the vertical centre minus the average of ascent and descent. With
            // ascent -40 and descent 10 it lies 15 pixels below the centre, which centres the
            // glyphs vertically.
            canvas.drawText(String.valueOf(shownText), width / 2, (height / 2) - (mTextPaint.descent()
                    + mTextPaint.ascent()) / 2, mTextPaint);
            float strokeWidth = innerWidth;
            // Profile mode sets the ring's inset and stroke to 1dp in pixels; otherwise the stroke
            // from setBorderWidth or drawRoundChar is kept, and only the inset uses innerWidth.
            if (mIsProfile) {
                strokeWidth = Utility.convertDpToPixel(STROKE_WIDTH);
                mBorderPaint.setStrokeWidth(strokeWidth);
            }
            canvas.drawCircle(halfWidth, halfWidth, halfWidth - strokeWidth, mBorderPaint);
        } else {
            // The drawable is converted and rescaled on every draw. The shader starts at the
            // canvas origin, so the scaled square lines up with the circle centred at halfWidth.
            mBGImage = ImageUtil.convertToBitmap(getDrawable());
            if (mBGImage != null) {
                Shader shader = new BitmapShader(
                        Bitmap.createScaledBitmap(mBGImage, mSquareSide, mSquareSide, true),
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                mDefaultPaint.setShader(shader);
                float strokeWidth = innerWidth;
                if (mIsProfile) {
                    strokeWidth = Utility.convertDpToPixel(STROKE_WIDTH);
                    mBorderPaint.setStrokeWidth(strokeWidth);
                }
                // -1 means no background, and because -1 is also opaque white, white cannot serve
                // as the background here. This disc is drawn first so it shows through transparent
                // pixels of the bitmap.
                if (mBGColor != -1) {
                    mShaderPaint.setColor(mBGColor);
                    canvas.drawCircle(halfWidth, halfWidth, halfWidth - strokeWidth, mShaderPaint);
                }
                canvas.drawCircle(halfWidth, halfWidth, halfWidth - strokeWidth, mDefaultPaint);
                canvas.drawCircle(halfWidth, halfWidth, halfWidth - strokeWidth, mBorderPaint);
            } else {
                // Without a bitmap the shader is removed and the paint colour replaced, discarding
                // any colour from setBGColor. The radius works out to side / 2 - 4, with the
                // centre offset by the border width: a side of 100 and border 1 give centre 51 and
                // radius 46.
                mDefaultPaint.setShader(null);
                mDefaultPaint.setColor(VykeApplication.getApplication().getResources()
                        .getColor(R.color.secondary_dark_text_color));
                canvas.drawCircle(halfWidth + mBorderWidth, halfWidth + mBorderWidth,
                        ((mSquareSide - 2 * mBorderWidth) / 2) + mBorderWidth - 4, mDefaultPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec);
        // Taking the smaller side means a 100 by 102 measurement draws a circle 100 across.
        mSquareSide = measuredWidth < measuredHeight ? measuredWidth : measuredHeight;
        setMeasuredDimension(measuredWidth, measuredHeight);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRect.set(0, 0, w, w);
        mBorderRect.set(3, 3, w - 3, w - 3);
    }

    /**
     * Stores the colour for the disc drawn under the bitmap and also puts it on the image paint.
     */
    public void setBGColor(int bgColor) {
        this.mBGColor = bgColor;
        mDefaultPaint.setColor(bgColor);
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        mBorderPaint.setColor(borderColor);
        invalidate();
    }

    /**
     * Changes both the stroke and the inset used in onDraw; drawRoundChar and profile mode later
     * replace the stroke with 1dp.
     */
    public void setBorderWidth(float borderWidth) {
        mBorderWidth = borderWidth;
        mBorderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Clearing the text sends onDraw down the image branch for the new content.
        mTextValue = null;
        super.setImageBitmap(bm);
        invalidate();
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        mTextValue = null;
        super.setImageDrawable(drawable);
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        mTextValue = null;
        super.setImageResource(resId);
        invalidate();
    }

    @Override
    public void setImageURI(Uri uri) {
        mTextValue = null;
        super.setImageURI(uri);
        invalidate();
    }

    /**
     * Sets the stroke at once but does not redraw; onDraw reapplies the same width on each profile
     * draw.
     */
    public void setIsProfile(boolean isProfile) {
        this.mIsProfile = isProfile;
        final float strokeWidth = Utility.convertDpToPixel(STROKE_WIDTH);
        mBorderPaint.setStrokeWidth(strokeWidth);
    }

    public void setTextSize(int value) {
        setTextSize(value, true);
    }

    /**
     * Rebuilds the default, border and shader paints, so colours set earlier through
     * setBorderColor or setBGColor are lost. The ring takes the empty-image border colour and a
     * 1dp stroke, and mTextBorderPaint fills the disc behind the text with bgColor. mTextPaint is
     * kept, so settings from setTextSize carry over.
     */
    public void drawRoundChar(String text, int bgColor) {
        mTextValue = text;
        mDefaultPaint = new Paint();
        mDefaultPaint.setAntiAlias(true);
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Utility.getColorResource(R.color.empty_image_char_border_color));
        final float strokeWidth = Utility.convertDpToPixel(STROKE_WIDTH);
        mBorderPaint.setStrokeWidth(strokeWidth);
        mShaderPaint = new Paint();
        mShaderPaint.setAntiAlias(true);
        mShaderPaint.setColor(Utility.getResource().getColor(R.color.black_40));
        mShaderPaint.setStyle(Paint.Style.FILL);
        mTextBorderPaint.setColor(bgColor);
        mTextBorderPaint.setStyle(Paint.Style.FILL);
        mShaderPaint.setAntiAlias(true);
        mTextBorderPaint.setStrokeWidth(STROKE_WIDTH);
        invalidate();
    }

    /**
     * A value of -1 returns to the default of half the view height.
     */
    public void setTextSize(int value, boolean fakeBold) {
        mTextSize = value;
        mTextPaint.setFakeBoldText(fakeBold);
        invalidate();
    }


}
