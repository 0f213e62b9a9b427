/*
 * Provides a preview SurfaceView that keeps the SurfaceHolder it last received, so ZKTelephonyImpl
 * can fetch the Surface through getPreviewSurface. surfaceChanged stores the holder and
 * surfaceDestroyed clears it, and each then notifies ZKTelephonyImpl. The static fillFrame and
 * fitFrame helpers scale a frame size against a parent size while keeping the frame's aspect
 * ratio.
 */
package com.zalteria.sdk.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;

public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Null until surfaceChanged runs and again after surfaceDestroyed. While it is null,
     * getPreviewSurface returns null.
     */
    private SurfaceHolder mPreviewSurfaceHolder;
    public PreviewSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreviewSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PreviewSurface(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {

    }

    /**
     * Logs the measure specs and keeps the default SurfaceView sizing.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        System.out.println("surfaceCreated widthMeasureSpec " + widthMeasureSpec + " heightMeasureSpec : " + heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        System.out.println("surfaceCreated 1");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        System.out.println("surfaceCreated 2");
        // The holder is stored before the notification, so a getPreviewSurface call made in
        // response already sees the new surface.
        mPreviewSurfaceHolder = holder;
        ZKTelephonyImpl.getInstance().onPreviewSurfaceChange();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        System.out.println("surfaceCreated 3");
        // Cleared before notifying, so a read made in response gets null instead of the destroyed
        // surface.
        mPreviewSurfaceHolder = null;
        ZKTelephonyImpl.getInstance().onPreviewSurfaceChange();
    }

    /**
     * Scales the frame to cover the parent: one side matches the parent and the other extends past
     * it. For a 400x200 frame in a 300x300 parent, parentAR 1.0 is below frameAR 2.0, giving
     * 600x300. A zero width or height in either size gives 0x0, and the int cast truncates.
     */
    static Size fillFrame(Size frameSize, Size parentSize) {
        double frameAR = frameSize.height == 0 ? 0 : (double) frameSize.width / frameSize.height;
        double parentAR = parentSize.height == 0 ? 0 : (double) parentSize.width / parentSize.height;

        if (frameAR == 0 || parentAR == 0)
            return new Size(0, 0);

        if (parentAR > frameAR) {
            return new Size(parentSize.width, (int) (parentSize.width / frameAR));
        } else {
            return new Size((int) (parentSize.height * frameAR), parentSize.height);
        }
    }

    /**
     * Scales the frame to fit inside the parent, the opposite choice to fillFrame. The same
     * 400x200 frame in a 300x300 parent gives 300x150.
     */
    static Size fitFrame(Size frameSize, Size parentSize) {
        double frameAR = frameSize.height == 0 ? 0 : (double) frameSize.width / frameSize.height;
        double parentAR = parentSize.height == 0 ? 0 : (double) parentSize.width / parentSize.height;

        if (frameAR == 0 || parentAR == 0)
            return new Size(0, 0);

        if (parentAR > frameAR) {
            return new Size((int) (parentSize.height * frameAR), parentSize.height);
        } else {
            return new Size(parentSize.width, (int) (parentSize.width / frameAR));
        }
    }

    /**
     * An immutable width and height pair compared by value. hashCode is 31*width+height, so 2x3
     * hashes to 65.
     */
    static class Size {
        public Size(int w, int h) {
            this.width = w;
            this.height = h;
        }

        public final int width;
        public final int height;

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Size size = (Size) o;

            if (width != size.width) return false;
            return height == size.height;
        }

        @Override
        public int hashCode() {
            int result = width;
            result = 31 * result + height;
            return result;
        }

        @Override
        public String toString() {
            return "width:" + width + " height:" + height;
        }
    }

    public Surface getPreviewSurface()  {
        System.out.println("surfaceCreated 4");
        if (mPreviewSurfaceHolder == null)
            return null;
        System.out.println("surfaceCreated 5");
        return mPreviewSurfaceHolder.getSurface();
    }
}
