package com.belbelio.android.imagecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.belbelio.android.widget.TouchImageView;

/**
 * Image cropper: a fixed square focus area in the middle of the view, drawn as a circle or a
 * rectangle, with the rest of the view dimmed. The user moves and zooms the picture under it;
 * the picture always covers the whole focus area. getFinalBitmap cuts the part under the focus
 * area out of the original bitmap.
 */
public class ZalteriaCropImageView extends TouchImageView {

    /**
     * Shape drawn for the focus area. Either way the cropped picture is the focus area's square.
     */
    public enum FocusAreaType {
        CIRCLE,
        RECTANGLE
    }

    /**
     * Side of the focus area as a share of the view's shorter side.
     */
    private static final float FOCUS_AREA_SHARE = 0.8f;

    private FocusAreaType mFocusAreaType = FocusAreaType.CIRCLE;
    private final RectF mFocusRect = new RectF();
    private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mDimPath = new Path();

    public ZalteriaCropImageView(Context context) {
        super(context);
        init(context);
    }

    public ZalteriaCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZalteriaCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mMaxZoom = 5f;
        mDimPaint.setColor(Color.argb(153, 0, 0, 0));
        mDimPaint.setStyle(Paint.Style.FILL);
        mOutlinePaint.setColor(Color.WHITE);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setFocusAreaType(FocusAreaType focusAreaType) {
        mFocusAreaType = focusAreaType;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float side = Math.min(w, h) * FOCUS_AREA_SHARE;
        mFocusRect.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Scales the picture to just cover the focus area and centres it on it; that scale is the
     * smallest allowed.
     */
    @Override
    protected void fitImage() {
        Drawable drawable = getDrawable();
        if (mMatrix == null || drawable == null || mFocusRect.isEmpty()
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        mFitScale = Math.max(mFocusRect.width() / dw, mFocusRect.height() / dh);
        mMatrix.setScale(mFitScale, mFitScale);
        mMatrix.postTranslate(mFocusRect.centerX() - dw * mFitScale / 2f, mFocusRect.centerY() - dh * mFitScale / 2f);
        setImageMatrix(mMatrix);
    }

    /**
     * Moves the picture back so that it covers the whole focus area.
     */
    @Override
    protected void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(image);
        float dx = 0;
        float dy = 0;
        if (image.left > mFocusRect.left) {
            dx = mFocusRect.left - image.left;
        } else if (image.right < mFocusRect.right) {
            dx = mFocusRect.right - image.right;
        }
        if (image.top > mFocusRect.top) {
            dy = mFocusRect.top - image.top;
        } else if (image.bottom < mFocusRect.bottom) {
            dy = mFocusRect.bottom - image.bottom;
        }
        mMatrix.postTranslate(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFocusRect.isEmpty()) {
            return;
        }
        mDimPath.reset();
        mDimPath.setFillType(Path.FillType.EVEN_ODD);
        mDimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (mFocusAreaType == FocusAreaType.CIRCLE) {
            mDimPath.addCircle(mFocusRect.centerX(), mFocusRect.centerY(), mFocusRect.width() / 2f, Path.Direction.CW);
            canvas.drawPath(mDimPath, mDimPaint);
            canvas.drawCircle(mFocusRect.centerX(), mFocusRect.centerY(), mFocusRect.width() / 2f, mOutlinePaint);
        } else {
            mDimPath.addRect(mFocusRect, Path.Direction.CW);
            canvas.drawPath(mDimPath, mDimPaint);
            canvas.drawRect(mFocusRect, mOutlinePaint);
        }
    }

    /**
     * Returns the part of the bitmap under the focus area, at the bitmap's own resolution. The
     * bitmap must be the one shown. Null when nothing is shown or the area is empty.
     */
    public Bitmap getFinalBitmap(Bitmap bitmap) {
        Drawable drawable = getDrawable();
        if (bitmap == null || drawable == null || mFocusRect.isEmpty()
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        Matrix inverse = new Matrix();
        if (!mMatrix.invert(inverse)) {
            return null;
        }
        RectF area = new RectF(mFocusRect);
        inverse.mapRect(area);
        // The drawable may be shown at another size than the bitmap's pixels (screen density).
        float sx = bitmap.getWidth() / (float) drawable.getIntrinsicWidth();
        float sy = bitmap.getHeight() / (float) drawable.getIntrinsicHeight();
        int left = Math.max(0, Math.round(area.left * sx));
        int top = Math.max(0, Math.round(area.top * sy));
        int right = Math.min(bitmap.getWidth(), Math.round(area.right * sx));
        int bottom = Math.min(bitmap.getHeight(), Math.round(area.bottom * sy));
        if (right <= left || bottom <= top) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }
}
