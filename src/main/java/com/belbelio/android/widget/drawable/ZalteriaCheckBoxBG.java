/*
 * Builds a checkbox background: a grey image when unchecked and, when checked, a white tick bitmap
 * recoloured to a single colour. getDrawable builds a fresh tinted bitmap on every call.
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

import androidx.core.content.ContextCompat;

import com.belbelio.android.R;
import com.belbelio.android.util.ThemeUtil;

public class ZalteriaCheckBoxBG {

	private Context mContext;
	
	public ZalteriaCheckBoxBG(Context context){
		mContext = context;
	}
	
	private Drawable getTickDrawable(){
		Bitmap checkbox = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.green_checked_checkbox_wt);
		// Copying onto a new ARGB_8888 bitmap gives the canvas a mutable target that keeps the
		// tick's alpha channel.
		Bitmap result = Bitmap.createBitmap(checkbox.getWidth(), checkbox.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas mCanvas = new Canvas(result);
		mCanvas.drawBitmap(checkbox, 0, 0, null);
		// SRC_IN keeps each pixel's alpha but takes the new colour, so only the tick's opaque
		// shape is recoloured. The resource flag chooses a fixed colour over the theme base
		// colour.
		if (mContext.getResources().getBoolean(R.bool.COMMON_is_different_color_button)) {
			mCanvas.drawColor(ContextCompat.getColor(mContext, R.color.tick_color_button_color), PorterDuff.Mode.SRC_IN);
		} else {
			mCanvas.drawColor(ThemeUtil.getThemeBaseColor(), PorterDuff.Mode.SRC_IN);
		}
		
		return new BitmapDrawable(mContext.getResources(), result).mutate();
	}
	
	public Drawable getDrawable(){
		StateListDrawable drawable = new StateListDrawable();
		
		drawable.addState(new int[] {-android.R.attr.state_checked}, mContext.getResources().getDrawable(R.drawable.gray_uncheck_checkbox));
		drawable.addState(new int[] { android.R.attr.state_checked },getTickDrawable());
		drawable.addState(new int[] {}, mContext.getResources().getDrawable(R.drawable.gray_uncheck_checkbox));
		
		return drawable;
	}
}
