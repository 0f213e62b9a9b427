/*
 * Builds state-dependent button backgrounds for one base colour. Each state's look is a
 * ZalteriaRoundRectButton set up from this object's fields: the corner radius, the colour and
 * which corners are rounded. getDrawable and getFlatDrawable differ only in the enabled look,
 * where the flat variant drops the gradient layer.
 */
package com.belbelio.android.widget.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.belbelio.android.R;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.drawable.ZalteriaRoundRectButton.RR_AT;

/**
 * Builds rounded button backgrounds from ZalteriaRoundRectButton layers. Every getter builds new
 * layers, so a corner setter affects only drawables built after it is called.
 */
public class ZalteriaColorButton {
	private Context mContext;
	/**
	 * Both constructors overwrite these field defaults. The radius comes from the
	 * default_cornor_radius dimension, in pixels.
	 */
	private int mCornorRadius = 3;
	private int mThemeBaseColor = -1;
	/**
	 * Which corners are rounded: ALL until one of the setters below changes it.
	 */
	private RR_AT at;

	public ZalteriaColorButton(Context context) {
		mContext = context;
		mCornorRadius = Utility.getResource().getDimensionPixelSize(R.dimen.default_cornor_radius);
		mThemeBaseColor = ThemeUtil.getThemeBaseColor();
		at = RR_AT.ALL;
	}

	/**
	 * Same as the one-argument constructor, but uses a caller-given base colour instead of the
	 * theme base colour.
	 */
	public ZalteriaColorButton(Context context, int color) {
		mContext = context;
		mCornorRadius = Utility.getResource().getDimensionPixelSize(R.dimen.default_cornor_radius);
		mThemeBaseColor = color;
		at = RR_AT.ALL;
	}

	private Drawable getDisableDrawable() {
		ZalteriaRoundRectButton rectButton = new ZalteriaRoundRectButton(mContext);
		rectButton.setCornorRadius(mCornorRadius);
		rectButton.setSolidColor(Utility.getResource().getColor(R.color.light_grey));
		rectButton.setRoundRectAt(at);
		// No alpha is set here, so the gradient layer uses ZalteriaRoundRectButton's default of
		// 50.
		int[] colors = { 0, Utility.getResource().getColor(R.color.black_10) };
		rectButton.setGradientColor(colors);
		
		return rectButton.getDrawable();
	}

	private Drawable getNormalDrawable() {
		ZalteriaRoundRectButton rectButton = new ZalteriaRoundRectButton(mContext);
		rectButton.setCornorRadius(mCornorRadius);
		rectButton.setSolidColor(mThemeBaseColor);
		rectButton.setRoundRectAt(at);
		// Runs from transparent at the top to black_10 at the bottom, drawn at alpha 50 of 255
		// (about 20% opacity), shading the base colour slightly towards the bottom.
		int[] colors = { 0, Utility.getResource().getColor(R.color.black_10) };
		rectButton.setGradientColor(colors);
		rectButton.setGradientAlpha(50);

		return rectButton.getDrawable();
	}

	// Solid fill without the gradient overlay
	private Drawable getNormalFlatDrawable() { 
		ZalteriaRoundRectButton rectButton = new ZalteriaRoundRectButton(mContext);
		rectButton.setCornorRadius(mCornorRadius);
		rectButton.setSolidColor(mThemeBaseColor);
		rectButton.setRoundRectAt(at);

		return rectButton.getRoundRect();
	}

	private Drawable getPressedDrawable() {
		ZalteriaRoundRectButton rectButton = new ZalteriaRoundRectButton(mContext);
		rectButton.setCornorRadius(mCornorRadius);
		rectButton.setSolidColor(mThemeBaseColor);
		rectButton.setRoundRectAt(at);
		// Both ends are black_10, so the pressed look is an even darkening over the whole button
		// instead of a gradient.
		int[] colors = { Utility.getResource().getColor(R.color.black_10),
				Utility.getResource().getColor(R.color.black_10) };
		rectButton.setGradientColor(colors);
		rectButton.setGradientAlpha(50);

		return rectButton.getDrawable();
	}

	public Drawable getDrawable() {
		StateListDrawable drawable = new StateListDrawable();

		// Rows are tested in order and the first match wins. Disabled comes first, then any
		// focused or pressed state gets the pressed look, and only an enabled, unfocused,
		// unpressed view reaches the normal row. For example, {enabled, focused} fails row one and
		// matches row two.
		drawable.addState(new int[] { -android.R.attr.state_enabled }, getDisableDrawable());
		drawable.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, getPressedDrawable());
		drawable.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed }, getPressedDrawable());
		drawable.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_pressed }, getPressedDrawable());
		drawable.addState(new int[] { android.R.attr.state_enabled }, getNormalDrawable());

		return drawable;
	}

	public Drawable getFlatDrawable() {
		StateListDrawable drawable = new StateListDrawable();

		drawable.addState(new int[] { -android.R.attr.state_enabled }, getDisableDrawable());
		drawable.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, getPressedDrawable());
		drawable.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed }, getPressedDrawable());
		drawable.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_pressed }, getPressedDrawable());
		drawable.addState(new int[] { android.R.attr.state_enabled }, getNormalFlatDrawable());

		return drawable;
	}
	
	public void setBottomLeft(){
		at = RR_AT.BOTTOM_LEFT;
	}
	
	public void setBottonRight(){
		at = RR_AT.BOTTOM_RIGHT;
	}
	
	public void setBottomRound(){
		at = RR_AT.BOTTOM;
	}
	
	public void setLeftRound(){
		at = RR_AT.LEFT;
	}

	public void setRightRound(){
		at = RR_AT.RIGHT;
	}

	public void noRoundRect(){
		at = RR_AT.NONE;
	}
}
