package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn through a round mask: the largest circle centred in the view, so contact
 * pictures show as round avatars whatever their shape.
 */
public class BezelImageView extends ImageView {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mXferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mMaskBitmap;

    public BezelImageView(Context context) {
        this(context, null);
    }

    public BezelImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BezelImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaskPaint.setColor(Color.BLACK);
        mXferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The mask covers the whole view: opaque inside the circle, transparent outside it.
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }
        if (w > 0 && h > 0) {
            mMaskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
            new Canvas(mMaskBitmap).drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, mMaskPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMaskBitmap == null) {
            super.onDraw(canvas);
            return;
        }
        // The picture is drawn into its own layer, then everything outside the circle is cut
        // away before the layer is merged into the view.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        canvas.drawBitmap(mMaskBitmap, 0, 0, mXferPaint);
        canvas.restoreToCount(saveCount);
    }
}
