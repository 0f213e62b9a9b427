/*
 * Arranges its visible children as equal squares around a circle centred in this view, with
 * setRadiusOfCircle and setChildSize giving the circle's radius and each child's side. onMeasure
 * sizes every visible child to exactly childSize and takes the parent's offered size for itself.
 * onLayout then places them one by one around the ring. Both values default to zero, so the
 * setters need to run before a layout pass to spread the children out.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class CircleLayout extends ViewGroup {

    private int radius = 0x0;

    private int circleHeight;

    /**
     * Don't use this constructor when creating class programmatically, it is
     * used only by Android
     */
    public CircleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CircleLayout(Context context) {
        this(context, (AttributeSet) null);
    }

    protected void init(AttributeSet attrs) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Children are placed from 150 degrees and each one is 48 degrees further on. Because y
        // grows downward on screen, angles increase clockwise, and 150 degrees sits lower-left of
        // the centre.
        float angle = 150.0f;

        int width = r - l;
        int height = b - t;

        int x;
        int y;

        int nc = getChildCount();
        err: for (int i = 0; i < nc; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue err;
            }

            // The angle is only wrapped when the next child needs it. For example, the sixth child
            // reaches 150 + 5*48 = 390, which wraps to 30.
            if (angle > 360.0f) {
                angle = angle - 360.0f;
            } else if (angle < .0f) {
                angle = 360.0f + angle;
            }

            // Centres the child's square on the circle point. Example: width 400, childSize 60,
            // radius 100, angle 150 gives x = 200 - 30 + 100*cos150 = 83.4, rounded to 83; with
            // height 400, y = 200 - 30 + 50 = 220. The halves use integer division.
            x = Math.round((float) (width / 2 - circleHeight / 2 + radius
                    * Math.cos(Math.toRadians(angle))));
            y = Math.round((float) (height / 2 - circleHeight / 2 + radius
                    * Math.sin(Math.toRadians(angle))));

            child.layout(x, y, x + circleHeight, y + circleHeight);
            angle += 48.0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int nc = getChildCount();
        // One EXACTLY spec serves every child, so children get no say in their own size.
        int widthMeasureSpecChild = MeasureSpec.makeMeasureSpec(circleHeight,
                MeasureSpec.EXACTLY);

        int heightMeasureSpecChild = MeasureSpec.makeMeasureSpec(circleHeight,
                MeasureSpec.EXACTLY);

        err: for (int i = 0; i < nc; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == View.GONE) {
                continue err;
            }

            // Measure the child
            child.measure(widthMeasureSpecChild, heightMeasureSpecChild);
        }

        // Report our size
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every touch while enabled keeps the event from reaching views behind this one.
        if (isEnabled()) {
            return true;
        }
        return false;
    }


    /**
     * @param childSize
     *            The childSize to set.
     */
    public void setChildSize(int childSize) {
        this.circleHeight = childSize;
    }

    public void setRadiusOfCircle(int Radius) {
        this.radius = Radius;
    }
}
