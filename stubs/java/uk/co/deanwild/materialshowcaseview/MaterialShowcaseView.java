/*
 * Stand-in for the materialshowcaseview library (uk.co.deanwild.materialshowcaseview), which no
 * registry serves here. Written for this project from its callers only: an overlay over the whole
 * window in the mask colour, with a hole around the target view and the given layout inside; a tap
 * dismisses it.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MaterialShowcaseView extends FrameLayout {

    private final Paint maskPaint = new Paint();
    private View target;
    private boolean rectangleShape;
    private Runnable onDismiss;

    MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        maskPaint.setColor(Color.argb(0xDD, 0, 0, 0));
        setOnClickListener(v -> dismiss());
    }

    /** Adds the overlay to the activity's window, fading in over the given time. */
    void show(Activity activity, int fadeDuration, Runnable onDismiss) {
        this.onDismiss = onDismiss;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setAlpha(0f);
        animate().alpha(1f).setDuration(fadeDuration).start();
    }

    void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (onDismiss != null) {
            Runnable callback = onDismiss;
            onDismiss = null;
            callback.run();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The mask covers everything but the target's bounds (a rectangle, or the circle around them).
        RectF hole = targetBounds();
        if (hole == null) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
        } else {
            canvas.save();
            if (rectangleShape) {
                canvas.clipOutRect(hole);
            } else {
                android.graphics.Path circle = new android.graphics.Path();
                circle.addCircle(hole.centerX(), hole.centerY(), Math.max(hole.width(), hole.height()) / 2, android.graphics.Path.Direction.CW);
                canvas.clipOutPath(circle);
            }
            canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
            canvas.restore();
        }
        super.dispatchDraw(canvas);
    }

    private RectF targetBounds() {
        if (target == null || !target.isShown()) {
            return null;
        }
        int[] where = new int[2];
        int[] mine = new int[2];
        target.getLocationInWindow(where);
        getLocationInWindow(mine);
        float left = where[0] - mine[0];
        float top = where[1] - mine[1];
        return new RectF(left, top, left + target.getWidth(), top + target.getHeight());
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView view;

        /** The overlay shows the given layout over the mask. */
        public Builder(Activity activity, int layoutRes) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
            LayoutInflater.from(activity).inflate(layoutRes, view, true);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder withRectangleShape(boolean fullWidth) {
            view.rectangleShape = true;
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            view.maskPaint.setColor(maskColour);
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
