/*
 * Builds a send-button background: a fixed image when disabled and, in every enabled state, a
 * white base bitmap tinted to the theme base colour with a second bitmap drawn unchanged over it.
 * Each state row gets its own freshly composed bitmap.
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

public class ZalteriaMsgSendButton {

	private Context mContext;
	
	public ZalteriaMsgSendButton(Context context){
		mContext = context;
	}
	
	private Drawable getOverLayDrawable(){
		
		Bitmap backgroud = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.msg_send_btn_enable_wt);
		Bitmap overlay = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.msg_send_btn_enable_tr);
		Bitmap result = Bitmap.createBitmap(backgroud.getWidth(), backgroud.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas mCanvas = new Canvas(result);
		mCanvas.drawBitmap(backgroud, 0, 0, null);
		// SRC_IN recolours only where the base bitmap has alpha. The overlay is then drawn with
		// normal blending at the same origin and unscaled, so its detail stays untinted on top.
		mCanvas.drawColor(ThemeUtil.getThemeBaseColor(), PorterDuff.Mode.SRC_IN);
		mCanvas.drawBitmap(overlay, 0, 0, null);
		
		return new BitmapDrawable(mContext.getResources(), result).mutate();
	}
	
	public Drawable getDrawable() {
		StateListDrawable drawable = new StateListDrawable();

		// Placed first so a disabled view never reaches the tinted rows, which do not test the
		// enabled state.
		drawable.addState(new int[] { -android.R.attr.state_enabled }, mContext.getResources().getDrawable(R.drawable.msg_send_btn_disable));
		drawable.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, getOverLayDrawable());
		drawable.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed }, getOverLayDrawable());
		drawable.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_pressed }, getOverLayDrawable());
		drawable.addState(new int[] { android.R.attr.state_enabled }, getOverLayDrawable());

		return drawable;
	}
}
