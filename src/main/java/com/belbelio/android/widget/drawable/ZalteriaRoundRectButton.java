/*
 * Configures and builds rounded-rectangle button layers: a solid filled shape and a translucent
 * vertical gradient with the same corner radii, stacked by getDrawable. Callers set the colour,
 * radius, corners, gradient colours and gradient alpha first. Every build reads the fields at that
 * moment and returns new drawables.
 */
package com.belbelio.android.widget.drawable;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.belbelio.android.R;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;

public class ZalteriaRoundRectButton {
	/**
	 * Names which corners getRadii rounds; NONE gives square corners.
	 */
	public enum RR_AT {ALL,LEFT,RIGHT,TOP,BOTTOM,TOP_LEFT,TOP_RIGHT,BOTTOM_RIGHT,BOTTOM_LEFT,NONE};
	
	private Context mContext;
	private int mCornorRadius = 5;
	private int mColor;
	private int mAlpha = 50;
	private RR_AT mRoundRectAt;
	/**
	 * Null means getFillRoundRectangle falls back to a transparent-to-white gradient.
	 */
	private int[] gradientColors = null;
	
	protected ZalteriaRoundRectButton(Context context){
		this(ThemeUtil.getThemeBaseColor(), context);
	}
	
	public Drawable getDrawable(){
		Drawable[] layers = new Drawable[2];
		layers[0] = getRoundRect();
		// Later layers draw over earlier ones, so the gradient sits on top of the solid fill.
		layers[1] = getFillRoundRectangle();
		
		return new LayerDrawable(layers);
	}

	public Drawable getFillRoundRectangle() {
		GradientDrawable gd = null;

		if(gradientColors == null)
		{
			// Runs from transparent at the top to opaque white at the bottom, shown at mAlpha (50
			// of 255 by default).
			int[] colors = {0,0xFFFFFFFF};
			gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		}else{
			gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
		}

		gd.setCornerRadii(getRadii(mRoundRectAt));
		gd.setAlpha(mAlpha);
		return gd;
	}
	/**
	 * Returns eight values as x,y radius pairs for top-left, top-right, bottom-right and
	 * bottom-left, the order both RoundRectShape and GradientDrawable use. For example,
	 * BOTTOM_RIGHT with radius 6 gives {0,0,0,0,6,6,0,0}. A null argument throws
	 * NullPointerException at the switch.
	 */
	public float[] getRadii(RR_AT rr_at){
		switch (rr_at) {
		case LEFT:
		return new float[] { mCornorRadius, mCornorRadius, 0, 0, 0, 0,
			mCornorRadius, mCornorRadius };
		case RIGHT:
		return new float[] { 0, 0, mCornorRadius, mCornorRadius, mCornorRadius,
		mCornorRadius, 0, 0 };
		case TOP:
		return new float[] { mCornorRadius, mCornorRadius, mCornorRadius,
		mCornorRadius, 0, 0, 0, 0 };
		case BOTTOM:
		return new float[] { 0, 0, 0, 0,
		mCornorRadius, mCornorRadius, mCornorRadius, mCornorRadius };
		case TOP_LEFT:
		return new float[] { mCornorRadius, mCornorRadius, 0, 0, 0, 0, 0, 0};
		case TOP_RIGHT:
		return new float[] { 0, 0, mCornorRadius, mCornorRadius, 0, 0, 0, 0};
		case BOTTOM_RIGHT:
		return new float[] { 0, 0, 0, 0, mCornorRadius, mCornorRadius, 0, 0 };
		case BOTTOM_LEFT:
		return new float[] { 0, 0, 0, 0, 0, 0, mCornorRadius, mCornorRadius};
		case NONE:
		return new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		case ALL:
		default:
		return new float[] { mCornorRadius, mCornorRadius, mCornorRadius,
		mCornorRadius, mCornorRadius, mCornorRadius, mCornorRadius,
		mCornorRadius };

		}

		}

	public Drawable getRoundRect() {
	float[] radii= getRadii(mRoundRectAt);
	// Null inner parameters make a solid shape with no hole.
	RoundRectShape rr = new RoundRectShape(radii, null, null);
	ShapeDrawable drawable = new ShapeDrawable(rr);
	drawable.getPaint().setColor(mColor);
	drawable.getPaint().setStyle(Paint.Style.FILL);
	drawable.getPaint().setAntiAlias(true);
	// setFlags replaces the whole flag set, leaving anti-aliasing as the only flag.
	drawable.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
	return drawable;
	}
	
	
	public void setCornorRadius(int cornorRadius) {
		this.mCornorRadius = cornorRadius;
	}

	public void setGradientAlpha(int alpha) {
		this.mAlpha = alpha;
	}

	/**
	 * Stores the caller's array itself, so changing it afterwards alters drawables built later.
	 */
	public void setGradientColor(final int[] colors) {
		this.gradientColors = colors;
	}

	public void setRoundRectAt(RR_AT rr_at){
		mRoundRectAt = rr_at;
	}
	
	public void setSolidColor(int color) {
		this.mColor = color;
	}
	
	protected ZalteriaRoundRectButton(int color, Context context) {
		this.mColor = color;
		mContext = context;
		mCornorRadius = Utility.getResource().getDimensionPixelSize(R.dimen.default_cornor_radius);
		mRoundRectAt = RR_AT.ALL;
	}
}
