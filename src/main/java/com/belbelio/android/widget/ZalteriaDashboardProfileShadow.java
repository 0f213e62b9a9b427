/*
 * Draws a filled disc in a dark background colour, surrounded by a soft light glow. Two concentric
 * circles are drawn: a transparent one carrying a blurred shadow layer, then an opaque disc one
 * pixel smaller on top. setBGColor repaints the disc colour.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belbelio.android.R;

public class ZalteriaDashboardProfileShadow extends View{

	private Paint mWhitePaint;
	private Paint mBGPaint;
	private int mCircleSize = 50;
	
	public ZalteriaDashboardProfileShadow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public ZalteriaDashboardProfileShadow(Context context) {
		super(context);
		
		init(context);
	}

	public void init(Context context){
		
		mWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWhitePaint.setColor(Color.TRANSPARENT);
		mWhitePaint.setStyle(Paint.Style.FILL);
		
		mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBGPaint.setColor(context.getResources().getColor(R.color.dark_bg_color));
		mBGPaint.setStyle(Paint.Style.FILL);
		
		// Shadow layers need software rendering
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// The paint itself is transparent, so only this blurred, partly transparent white shadow
		// shows, as a glow around the disc.
		mWhitePaint.setShadowLayer(15, 0, 0, Color.parseColor("#66FFFFFF"));
	}
	@Override
	protected void onDraw(Canvas canvas) {
		int radius = getWidth() / 2;
		// For a 100px-wide view the radius is 50, the glow circle has radius 35 and the disc 34,
		// leaving 15px of margin for the blur.
		canvas.drawCircle(getWidth()/2, getHeight()/2, radius-15, mWhitePaint);
		canvas.drawCircle(getWidth()/2, getHeight()/2, radius -16, mBGPaint);
		
	}
	
	public void setBGColor(int color){
		mBGPaint.setColor(color);
		
		invalidate();
	}
	
	public void setSize(int size){
		mCircleSize = size;
		invalidate();
	}
}
