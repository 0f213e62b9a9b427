/*
 * Builds a post-button background rounded only at the bottom-right corner, green when enabled and
 * in the cancel colour when disabled. getDrawable assembles the state list from locally configured
 * ZalteriaRoundRectButton layers, while getPostDrawable delegates entirely to ZalteriaColorButton.
 */
package com.belbelio.android.widget.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.drawable.ZalteriaRoundRectButton.RR_AT;

public class ZalteriaPostButton {
	private Context mContext;
	private int mCornorRadius = 3;
	private int mThemeBaseColor = -1;

	/**
	 * Overwrites the field defaults, taking the radius from the default_cornor_radius dimension in
	 * pixels.
	 */
	public ZalteriaPostButton(Context context) {
			mContext = context;
			mCornorRadius = Utility.getResource().getDimensionPixelSize(R.dimen.default_cornor_radius);
			// Feeds only getNormalDrawable and getPressedDrawable, the two looks that getDrawable
			// uses for enabled states.
			mThemeBaseColor = Utility.getColorResource(R.color.green_button_color) ;

	}

	private Drawable getDisableDrawable() {
		ZalteriaRoundRectButton rectButton = new ZalteriaRoundRectButton(mContext);
		rectButton.setCornorRadius(mCornorRadius);
		rectButton.setSolidColor(Utility.getResource().getColor(R.color.cancel_button_color));
		rectButton.setRoundRectAt(RR_AT.BOTTOM_RIGHT);

		// A flat shape with no gradient layer, unlike the enabled looks.
		return rectButton.getRoundRect();
	}

	private Drawable getNormalDrawable() {
		ZalteriaRoundRectButton rectButton = new ZalteriaRoundRectButton(mContext);
		rectButton.setCornorRadius(mCornorRadius);
		rectButton.setSolidColor(mThemeBaseColor);
		rectButton.setRoundRectAt(RR_AT.BOTTOM_RIGHT);
		// Unlike ZalteriaColorButton, this gradient lightens towards the bottom with white_10 instead
		// of darkening.
		int[] colors = { 0, Utility.getResource().getColor(R.color.white_10 ) };
		rectButton.setGradientColor(colors);
		rectButton.setGradientAlpha(50);

		// Returns two layers: the solid green shape under the faint lightening gradient.
		return rectButton.getDrawable();


	}

	private Drawable getPressedDrawable() {
		ZalteriaRoundRectButton rectButton = new ZalteriaRoundRectButton(mContext);
		rectButton.setCornorRadius(mCornorRadius);
		rectButton.setSolidColor(mThemeBaseColor);
		rectButton.setRoundRectAt(RR_AT.BOTTOM_RIGHT);
		// Both ends are white_10, giving an even lightening over the whole button while pressed.
		int[] colors = { Utility.getResource().getColor(R.color.white_10),
				Utility.getResource().getColor(R.color.white_10) };
		rectButton.setGradientColor(colors);
		rectButton.setGradientAlpha(50);

		return rectButton.getDrawable();
	}
	@Deprecated
	public Drawable getDrawable() {
		StateListDrawable drawable = new StateListDrawable();

		// The first match wins, so disabled states are caught here. Any focused or pressed state
		// then gets the pressed look, and only an enabled, unfocused, unpressed view reaches the
		// normal look.
		drawable.addState(new int[] { -android.R.attr.state_enabled }, getDisableDrawable());
		drawable.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, getPressedDrawable());
		drawable.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed }, getPressedDrawable());
		drawable.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_pressed }, getPressedDrawable());
		drawable.addState(new int[] { android.R.attr.state_enabled }, getNormalDrawable());

		return drawable;
	}

	/**
	 * Takes the theme base colour from ZalteriaColorButton, so the green set in the constructor has
	 * no effect here. Only the bottom-right rounding matches.
	 */
	public Drawable getPostDrawable() {
		ZalteriaColorButton rectButton = new ZalteriaColorButton(mContext);
		rectButton.setBottonRight();
		return rectButton.getDrawable();
	}

}
