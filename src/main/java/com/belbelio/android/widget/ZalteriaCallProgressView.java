/*
 * A square spinner that turns a theme-tinted wheel bitmap one full turn every 2 seconds about the
 * view's center. init must run before measuring, because measureDimension reads the bitmap's size.
 * onMeasure sets the side length, viewWidthAndHeight, which onDraw uses to center the wheel.
 * onDraw derives the angle from the wall clock and invalidates itself, so it keeps redrawing while
 * drawn.
 */
package com.belbelio.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZalteriaFont;

public class ZalteriaCallProgressView extends TextView {
    private static final float mSweep = 352;
    private float mStart = 0;
    private static final float SWEEP_INC = 0.5f;
    private float STROKE_WIDTH = 2;
    private Paint mPaints;
    private Paint mTextPaint;
    private RectF mBigOval;
    private int viewWidthAndHeight = -1;
    private static final int ROTATE_TIME_MILLIS = 2000;
    private Matrix mMatrix = new Matrix();
    private Bitmap mRotateImage;
    private int mTextXPosition;
    private int mTextYPosition;

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap. Drawables with no
     * intrinsic size, such as colors reporting -1, get 1 px per side so createBitmap receives
     * valid arguments.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public ZalteriaCallProgressView(Context context) {
        super(context);
        init();
    }

    public ZalteriaCallProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * A non-EXACTLY spec asks for the wheel's side, at most the spec size under AT_MOST.
     */
    private int measureDimension(int measureSpec) {
        // For a 120 x 100 wheel the desired side is 120. AT_MOST 80 gives 80, and UNSPECIFIED
        // gives 120.
        int result = resolveSize(Math.max(mRotateImage.getWidth(), mRotateImage.getHeight()), measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    protected void init() {
        // The stroke width is truncated to whole pixels before being stored.
        STROKE_WIDTH = (int) Utility.getResource().getDimension(R.dimen.outgoing_call_custom_loader_stroke);
        mPaints = new Paint();
        mPaints.setAntiAlias(true);
        mPaints.setAlpha(255);
        mPaints.setStyle(Paint.Style.STROKE);
        mPaints.setStrokeWidth(STROKE_WIDTH);
        mPaints.setStrokeCap(Paint.Cap.ROUND);
        mPaints.setColor(Color.WHITE);


        mTextPaint = new Paint();
        mTextPaint.setTextSize(getTextSize());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(ZalteriaFont.getBoldFont());
        mTextPaint.setColor(Utility.getResource().getColor(R.color.calling_progress_text_color));

        // The wheel bitmap is built once here and reused on every frame.
        mRotateImage = drawableToBitmap(ThemeUtil.convertThemeDrawable(R.drawable.vyke_connection_wheel, Utility.getColorResource(R.color.calling_progress_bg_color)).mutate());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Text positions are computed only on the first draw that finds them 0, from the side
        // length at that moment.
        if (mTextXPosition == 0) {
            mTextXPosition = viewWidthAndHeight / 2;
        }
        if (mTextYPosition == 0) {
            // Ascent is negative, so this moves the baseline down by half the text's height. For
            // side 200, ascent -30 and descent 8, the baseline is 100 + 11 = 111.
            mTextYPosition = (int) ((viewWidthAndHeight / 2) - ((mTextPaint.descent() + mTextPaint.ascent()) / 2));
        }
        // Elapsed time within the 2-second cycle becomes an angle; 500 ms into it gives 0.25 of a
        // turn, or 90 degrees.
        float angle = (System.currentTimeMillis() % ROTATE_TIME_MILLIS / (float) ROTATE_TIME_MILLIS) * 360;
        mMatrix.reset();
        // The order matters: the bitmap's center is moved to the origin, rotated there, then moved
        // to the view's center, so it spins in place.
        mMatrix.postTranslate(-(mRotateImage.getWidth() / 2), -(mRotateImage.getHeight() / 2));
        mMatrix.postRotate(angle);
        mMatrix.postTranslate(viewWidthAndHeight / 2, viewWidthAndHeight / 2);
        canvas.drawBitmap(mRotateImage, mMatrix, null);
        // Invalidating from onDraw schedules another frame, which keeps the rotation going.
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = measureDimension(widthMeasureSpec);
        final int height = measureDimension(heightMeasureSpec);
        // Padding comes off the smaller side: first the left padding, then left plus right (or top
        // plus bottom) only if the result still equals the full width (or height). Width 200,
        // height 300, left 0, right 10 gives 190. With left 10, neither branch matches, so the
        // side is also 190.
        viewWidthAndHeight = Math.min(width, height);
        viewWidthAndHeight = viewWidthAndHeight - getPaddingLeft();
        if (width == viewWidthAndHeight) {
            viewWidthAndHeight = viewWidthAndHeight - (getPaddingLeft() + getPaddingRight());
        } else if (height == viewWidthAndHeight) {
            viewWidthAndHeight = viewWidthAndHeight - (getPaddingTop() + getPaddingBottom());
        }


        mBigOval = null;
        // The oval is inset by the stroke width on every side, so a stroke along its edge stays
        // inside the square.
        mBigOval = new RectF(STROKE_WIDTH, STROKE_WIDTH, viewWidthAndHeight - STROKE_WIDTH, viewWidthAndHeight - STROKE_WIDTH);
        // The view always measures as a square of the computed side.
        setMeasuredDimension(viewWidthAndHeight, viewWidthAndHeight);
    }
}
