/*
 * Activity that sets no content, keeps its window's screen on, and finishes itself 500
 * milliseconds after onCreate.
 */
package com.zalteria.sdk.android.internal.call;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class EmptyTransparentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window mWindow = getWindow();
		mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The Handler is built in onCreate, so finish runs on the main looper.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run(){
				finish();
			}
		}, 500);
	}

}
