/*
 * Draws three blurred circles in a row that swell and shrink one after another as a typing
 * indicator. Each circle has a scale value used while it grows and a deScale value used while it
 * shrinks. ObjectAnimators write these through the setScaleN and setDeScaleN setters found by
 * name, and their listeners flip per-circle flags that tell draw which value to use. A single
 * AnimatorSet, started from the constructor, staggers the circles and replays only while setLevel
 * has been called within the last second. The bounds set the circle spacing and base radius.
 */
package com.belbelio.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;

public class TypingProgressDrawable extends Drawable implements Drawable.Callback {

    /**
     * Holds the base radius; setScale fills all three fields with one value, and only uniformScale
     * is read, by applyUniScale.
     */
    static class MyScale {

        float scaleX;
        float scaleY;
        float uniformScale;

        static float applyUniScale(MyScale data, float orig) {
            return data.getUniScaled(orig);
        }

        private float getUniScaled(float orig) {
            return uniformScale * orig;
        }

        public void setScale(float radius) {
            scaleX = radius;
            scaleY = radius;
            uniformScale = radius;
        }
    }

    private static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();
    /**
     * Duration in ms of each grow or shrink step; half of it also offsets the second circle's
     * start.
     */
    private static final int ANIMATION_SCALE = 300;
    /**
     * Delay before each run of the set, including every replay.
     */
    private static final int ANIMATION_START_DELAY = 500;
    /**
     * Half the shorter side of the bounds, used as the distance between circle centers.
     */
    private int mDiameter;
    private int mHeight;
    /**
     * mDeScale1 and mDeScale2 start at 0, so those circles draw with zero radius until their grow
     * animators start; mDeScale3 starts at 1, so the third circle shows at base radius from the
     * outset.
     */
    private float mDeScale1;
    private float mDeScale2;
    private float mDeScale3 = 1f;
    private float mScale1;
    private float mScale2;
    private float mScale3;
    /**
     * Rest and peak multipliers of the base radius: at its peak a circle is 1.75 times its rest
     * radius.
     */
    private float mStartAnimationScale = 1f;
    private float mEndAnimationScale = 1.75f;
    private Paint mPaint;
    /**
     * Each flag is true while the matching grow animator runs; draw reads the scale value then,
     * and the deScale value otherwise.
     */
    private boolean mIsView1Sacleing;
    private boolean mIsView2Sacleing;
    private boolean mIsView3Sacleing = false;
    private MyScale myScale;
    /**
     * Time of the last onLevelChange; 0 means the level never changed, which prevents any replay.
     */
    private long mLastLevelChangeTime = 0L;

    /**
     * Each build returns a new drawable whose animation has already been started.
     */
    public static class Builder {

        public Drawable build() {

            return new TypingProgressDrawable();
        }
    }

    public TypingProgressDrawable() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // setColor below also sets alpha from the color, so the resource color's own alpha
        // replaces the 45.
        mPaint = new Paint(paint);
        mPaint.setAntiAlias(true);
        mPaint.setAlpha(45);
        mPaint.setColor(Utility.getResource().getColor(R.color.progress_circle_color));
        // An INNER blur with radius 15 softens each circle inside its edge.
        mPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.INNER));
        myScale = new MyScale();
        // Starting here means the animation runs from construction, before any view draws the
        // drawable.
        initObjectAnimator();
    }

    /**
     * Animates the property "deScale" + id from 1.75 down to 1; ObjectAnimator resolves it to
     * setDeScaleN by name, so renaming those setters stops the animation. With optimize set, start
     * clears the circle's grow flag and end pins deScale at exactly 1.
     */
    private ObjectAnimator createDownAnimator(boolean optimize, final int id) {
        ObjectAnimator scaleDown = ObjectAnimator.ofFloat(this, "deScale" + id, mEndAnimationScale,
                mStartAnimationScale);
        scaleDown.setInterpolator(ACCELERATE_INTERPOLATOR);
        scaleDown.setDuration(ANIMATION_SCALE);
        scaleDown.setRepeatCount(0);
        if (optimize) {
            scaleDown.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    switch (id) {
                        case 3:
                            mDeScale3 = 1f;
                            break;
                        case 2:
                            mDeScale2 = 1f;
                            break;
                        case 1:
                            mDeScale1 = 1f;
                            break;
                    }

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    switch (id) {
                        case 3:
                            mIsView3Sacleing = false;
                            break;
                        case 2:
                            mIsView2Sacleing = false;
                            break;
                        case 1:
                            mIsView1Sacleing = false;
                            break;
                    }

                }
            });
        }

        return scaleDown;
    }

    /**
     * Animates "scale" + id from 1 up to 1.75 through setScaleN. With optimize set, start raises
     * the circle's flag so draw uses the growing value, and end resets the scale to 1 and lowers
     * the flag, handing the circle to the shrink animator.
     */
    private ObjectAnimator createUpAnimator(boolean optimize, final int id) {
        ObjectAnimator scaleUp = ObjectAnimator.ofFloat(this, "scale" + id, mStartAnimationScale,
                mEndAnimationScale);
        scaleUp.setInterpolator(ACCELERATE_INTERPOLATOR);
        scaleUp.setDuration(ANIMATION_SCALE);
        scaleUp.setRepeatCount(0);

        if (optimize) {
            scaleUp.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    switch (id) {
                        case 3:
                            mScale3 = 1f;
                            mIsView3Sacleing = false;
                            break;
                        case 2:
                            mScale2 = 1f;
                            mIsView2Sacleing = false;
                            break;
                        case 1:
                            mScale1 = 1f;
                            mIsView1Sacleing = false;
                            break;
                    }

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    switch (id) {
                        case 3:
                            mIsView3Sacleing = true;
                            break;
                        case 2:
                            mIsView2Sacleing = true;
                            break;
                        case 1:
                            mIsView1Sacleing = true;
                            break;
                    }
                }
            });
        }

        return scaleUp;
    }

    /**
     * Timeline after the 500ms start delay: circle 1 grows 0–300ms and shrinks 300–600ms, circle 2
     * grows 150–450 and shrinks 450–750, and circle 3 grows 300–600 and shrinks 600–900, so one
     * run ends 900ms after the delay.
     */
    private void initObjectAnimator() {
        final AnimatorSet bouncer = new AnimatorSet();
        final ObjectAnimator scaleUp1 = createUpAnimator(true, 1);
        final ObjectAnimator scaleUp2 = createUpAnimator(true, 2);
        final ObjectAnimator scaleUp3 = createUpAnimator(true, 3);
        ObjectAnimator scaleDown1 = createDownAnimator(true, 1);
        ObjectAnimator scaleDown2 = createDownAnimator(true, 2);
        ObjectAnimator scaleDown3 = createDownAnimator(true, 3);
        bouncer.setStartDelay(ANIMATION_START_DELAY);
        bouncer.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // keep bouncing while the level changed within the last second
                long now = System.currentTimeMillis();
                // Replays only if the level changed within the last 1000ms; otherwise the set is
                // not started again.
                if ((mLastLevelChangeTime > 0) && (now - mLastLevelChangeTime <= 1000)) {
                    bouncer.start();
                }

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {

            }
        });
        bouncer.play(scaleUp1);
        bouncer.play(scaleDown1).after(scaleUp1);
        // after with a delay counts from the start of the set, not from another animator.
        bouncer.play(scaleUp2).after(ANIMATION_SCALE / 2);
        bouncer.play(scaleDown2).after(scaleUp2);
        bouncer.play(scaleUp3).after(ANIMATION_SCALE);
        bouncer.play(scaleDown3).after(scaleUp3);

        bouncer.start();
    }

    /**
     * Example: 120x60 bounds give spacing 30 and base radius 60/8 = 7 by integer division, so
     * circles of radius 7 (12.25 at peak) sit at x 15, 45 and 75, with y 30.
     */
    private void measureCircleProgress(int width, int height) {
        mDiameter = Math.min(width, height) / 2;

        myScale.setScale(Math.min(width, height) / 8);
    }

    /**
     * Circle index 0, 1 or 2 is centered at half the spacing plus index times spacing, at half the
     * bounds height measured from the canvas origin.
     */
    private void updateInidcatorView(Canvas canvas, int index, float scale, float descale,
            boolean isScalingUp) {
        if (isScalingUp) {
            canvas.drawCircle(mDiameter / 2 + index * (mDiameter),
                    mHeight / 2, MyScale.applyUniScale(this.myScale, scale),
                    mPaint);
        } else {
            canvas.drawCircle(mDiameter / 2 + index * (mDiameter),
                    mHeight / 2, MyScale.applyUniScale(this.myScale, descale),
                    mPaint);
        }

    }

    public void draw(Canvas canvas) {
        updateInidcatorView(canvas, 0, mScale1, mDeScale1, mIsView1Sacleing);
        updateInidcatorView(canvas, 1, mScale2, mDeScale2, mIsView2Sacleing);
        updateInidcatorView(canvas, 2, mScale3, mDeScale3, mIsView3Sacleing);
    }

    public float getDeScale1() {

        return this.mDeScale1;
    }

    public float getDeScale2() {

        return this.mDeScale2;
    }

    public float getDeScale3() {

        return this.mDeScale3;
    }

    /**
     * Reported as translucent because the blurred circles are drawn over whatever lies beneath.
     */
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public float getScale1() {

        return this.mScale1;
    }

    public float getScale2() {

        return this.mScale2;
    }

    public float getScale3() {

        return this.mScale3;
    }

    /**
     * Forwards to the host callback naming this drawable rather than the one passed in; the
     * scheduling methods below do the same.
     */
    @Override
    public void invalidateDrawable(Drawable who) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.invalidateDrawable(this);
        }
    }

    /**
     * mHeight is stored alongside the radius so that draw centers the circles on the new height.
     */
    protected void onBoundsChange(Rect r) {
        super.onBoundsChange(r);
        mHeight = r.height();
        measureCircleProgress(r.width(), r.height());
    }

    /**
     * Records only the time; the level value itself is not used.
     */
    protected boolean onLevelChange(int level) {
        mLastLevelChangeTime = System.currentTimeMillis();
        return super.onLevelChange(level);
    }

    protected boolean onStateChange(int[] state) {

        return super.onStateChange(state);
    }

    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.scheduleDrawable(this, what, when);
        }
    }

    public void setAlpha(int alpha) {

    }

    @Override
    public void setChangingConfigurations(int configs) {
        super.setChangingConfigurations(configs);
    }

    public void setColorFilter(ColorFilter cf) {

    }

    /**
     * Both style methods only change the paint color; the dark style uses the same color as the
     * constructor.
     */
    public void setDarkStyle() {

        mPaint.setColor(Utility.getResource().getColor(R.color.progress_circle_color));
    }

    /**
     * These setters and the scale setters below are the animation targets for the properties
     * deScale1 to deScale3 and scale1 to scale3.
     */
    public void setDeScale1(float value) {
        this.mDeScale1 = value;
    }

    public void setDeScale2(float value) {
        this.mDeScale2 = value;
    }

    public void setDeScale3(float value) {
        this.mDeScale3 = value;
    }

    public void setLightStyle() {

        mPaint.setColor(Utility.getResource().getColor(R.color.white_20));
    }

    public void setScale1(float value) {
        this.mScale1 = value;
    }

    public void setScale2(float value) {
        this.mScale2 = value;
    }

    public void setScale3(float value) {
        this.mScale3 = value;
    }

    public void unscheduleDrawable(Drawable who, Runnable what) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(this, what);
        }
    }
}
