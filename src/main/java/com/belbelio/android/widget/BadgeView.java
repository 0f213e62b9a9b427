package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A round count badge laid over the top right corner of a target view. It starts hidden;
 * setText sets the count and show()/hide() toggle it.
 * <p>
 * When the target is a FrameLayout or RelativeLayout the badge is added as its last child, so it draws on top.
 * Otherwise the target is wrapped in a FrameLayout that takes the target's place and layout
 * parameters in its parent, and the badge is added to that frame.
 */
public class BadgeView extends ZalteriaTextView {

    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

    private final int mSize;
    private int mBadgeMargin;

    /**
     * @param target the view the badge belongs to
     * @param size   width and height of the badge in pixels
     */
    public BadgeView(Context context, View target, int size) {
        super(context);
        mSize = size;

        ShapeDrawable background = new ShapeDrawable(new OvalShape());
        background.getPaint().setColor(DEFAULT_BADGE_COLOR);
        setBackground(background);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setIncludeFontPadding(false);
        // Room for two digits inside the circle.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.45f);
        setVisibility(View.GONE);

        attachTo(target);
    }

    private void attachTo(View target) {
        ViewGroup container;
        if (target instanceof FrameLayout || target instanceof RelativeLayout) {
            container = (ViewGroup) target;
        } else {
            FrameLayout frame = new FrameLayout(getContext());
            ViewParent parent = target.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) parent;
                int index = parentGroup.indexOfChild(target);
                ViewGroup.LayoutParams targetParams = target.getLayoutParams();
                parentGroup.removeView(target);
                parentGroup.addView(frame, index, targetParams);
            }
            frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container = frame;
        }
        container.addView(this, createLayoutParams(container));
    }

    /**
     * Places the badge in the top right corner, mBadgeMargin in from both edges, whatever kind of
     * layout holds it.
     */
    private ViewGroup.LayoutParams createLayoutParams(ViewGroup container) {
        ViewGroup.MarginLayoutParams params;
        if (container instanceof RelativeLayout) {
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(mSize, mSize);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params = relativeParams;
        } else if (container instanceof FrameLayout) {
            params = new FrameLayout.LayoutParams(mSize, mSize, Gravity.TOP | Gravity.RIGHT);
        } else {
            params = new ViewGroup.MarginLayoutParams(mSize, mSize);
        }
        params.topMargin = mBadgeMargin;
        params.rightMargin = mBadgeMargin;
        return params;
    }

    /**
     * Distance in pixels from the top and right edges of the target.
     */
    public void setBadgeMargin(int badgeMargin) {
        mBadgeMargin = badgeMargin;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).topMargin = badgeMargin;
            ((ViewGroup.MarginLayoutParams) lp).rightMargin = badgeMargin;
            setLayoutParams(lp);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
