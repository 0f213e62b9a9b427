/*
 * Builds a switch track background: a fixed image when unchecked and, when checked, a white base
 * bitmap tinted to a given colour with an untinted overlay bitmap drawn on top. The no-argument
 * getDrawable uses the theme base colour.
 */
package com.belbelio.android.widget.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.belbelio.android.R;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;

public class ZalteriaSwitchTrackDrawable {
	
	private Context mContext;
	
	public ZalteriaSwitchTrackDrawable(Context context) {
		mContext = context;
	}

	private Drawable getTickDrawable(){
		return getTickDrawable(ThemeUtil.getThemeBaseColor());
	}

	public Drawable getDrawable() {
		return getDrawable(ThemeUtil.getThemeBaseColor());
	}

	private Drawable getTickDrawable(int color){
		Bitmap backgroud = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.switchbg_tick_wt);
		Bitmap overlay = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.switchbg_tick_tr);
		// The result takes the base bitmap's size in ARGB_8888, which keeps the alpha that SRC_IN
		// relies on. The overlay is drawn at the same origin without scaling.
		Bitmap result = Bitmap.createBitmap(backgroud.getWidth(), backgroud.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas mCanvas = new Canvas(result);
		mCanvas.drawBitmap(backgroud, 0, 0, null);
		mCanvas.drawColor(color, PorterDuff.Mode.SRC_IN);
		mCanvas.drawBitmap(overlay, 0, 0, null);
		
		return new BitmapDrawable(mContext.getResources(), result).mutate();
	}
	
	public Drawable getDrawable(int color) {
		StateListDrawable drawable = new StateListDrawable();

		// The first match wins, so a disabled switch shows the tinted track only while checked.
		// The unchecked image appears whenever the switch is unchecked, enabled or not.
		drawable.addState(new int[] { -android.R.attr.state_enabled, android.R.attr.state_checked }, getTickDrawable(color));
		drawable.addState(new int[] { -android.R.attr.state_checked }, Utility.getResource().getDrawable(R.drawable.switchbg));
		// Reached only by enabled checked states, since the first row already takes disabled
		// checked ones. Both rows get separately composed bitmaps of the same colour.
		drawable.addState(new int[] { android.R.attr.state_checked }, getTickDrawable(color));
		return drawable;
	}
}
