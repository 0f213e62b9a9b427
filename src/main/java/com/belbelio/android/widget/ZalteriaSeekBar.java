/*
 * Extends SeekBar so that setEditable can switch touch input off, and getThumb returns the
 * drawable last passed to setThumb.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class ZalteriaSeekBar extends SeekBar {

	private Drawable mThumb;
	private boolean mIsTouchEnable = true;

	public ZalteriaSeekBar(Context context) {
		super(context);
	}

	@Override
	public Drawable getThumb() {
		return mThumb;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled, the event is neither handled nor consumed, and returning false lets other
		// views receive it.
		if (mIsTouchEnable) {
			super.onTouchEvent(event);
		}
		return mIsTouchEnable;
	}

	public ZalteriaSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZalteriaSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEditable(boolean isEable) {
		this.mIsTouchEnable = isEable;
	}
	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		this.mThumb = thumb;
	}
}
