/*
 * Shows the network switch dialog fragment and closes itself after 5 seconds unless the user asks
 * for help first. The fragment calls back through OnDialogListener: onFinished closes the screen.
 * showHelp cancels the timeout and replaces this screen with NetworkHelpActivity, forwarding the
 * same extras, and that screen returns here when its overlay is dismissed.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.NetworkSwitchFragment;
import com.belbelio.android.util.ZalteriaUIUtil;

public class NetworkSwitchActivity extends BaseActivity implements NetworkSwitchFragment.OnDialogListener{

	private Handler mHandler = new Handler();
	
	private boolean mIsForceFinished = false;
	
	private Runnable WaitingRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			mIsForceFinished = true;
			
			finish();
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		
		ZalteriaUIUtil.isTablet(this);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// The dialog is created only on first launch; after recreation the fragment manager
		// restores it.
		if (savedInstanceState == null) {
			final NetworkSwitchFragment dialog = new NetworkSwitchFragment();
			dialog.setArguments(getIntent().getExtras());
			dialog.show(fragmentManager, "network_switch");
		}
		
		// The 5000 ms timeout is posted on every creation, including recreation.
		mHandler.postDelayed(WaitingRunnable, 5000);
	}

	@Override
	public void onFinished() {
		
		mIsForceFinished = true;
		
		finish();
	}
	
	@Override
	public void showHelp()
	{
		// The pending timeout is removed so it cannot fire after the help screen has taken over.
		mHandler.removeCallbacks(WaitingRunnable);
		
		finish();
		
		Intent intent = new Intent(this, NetworkHelpActivity.class);
		if (getIntent().getExtras() != null)
		{
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
	}
	
	
}
