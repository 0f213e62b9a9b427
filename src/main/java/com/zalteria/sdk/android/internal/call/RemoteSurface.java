/*
 * A plain SurfaceView that implements SurfaceHolder.Callback with empty bodies; its three
 * constructors only forward to the SurfaceView ones.
 */
package com.zalteria.sdk.android.internal.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class RemoteSurface extends SurfaceView implements SurfaceHolder.Callback{

	public RemoteSurface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RemoteSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RemoteSurface(Context context) {
		super(context);
	}

	/**
	 * None of the constructors calls getHolder().addCallback(this), so these callbacks fire only
	 * if other code registers the view.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		//EMPTY here
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		//EMPTY here
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		//EMPTY here
	}

}
