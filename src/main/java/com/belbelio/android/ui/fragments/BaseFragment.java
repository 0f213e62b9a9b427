/*
 * Keeps the host activity in mActivity between attach and detach, shows or hides a no-network
 * banner container, and passes permission results to a listener. onResume sets the banner once
 * from the current connectivity. onStart inflates the banner view into mNetWorkLinerLayout, and
 * for four named subclasses it registers a NetworkListener so later connectivity changes toggle
 * the banner. onStop removes the banner views and unregisters that listener. The banner methods do
 * nothing until a subclass assigns mNetWorkLinerLayout.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.NetworkUtil;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor;

public abstract class BaseFragment extends Fragment {

	protected LayoutInflater mLayoutInflater;
	protected Activity mActivity;
    /**
     * Holds the no-network banner; it stays null unless a subclass sets it, so every method that
     * touches it checks for null first.
     */
    protected LinearLayout mNetWorkLinerLayout;
	private OnPermissionRequestCallbackListener mPermissionListener;

	/**
	 * Set only between onStart and onStop, and only for the four subclasses listed there; the null
	 * check in onStart stops a second registration.
	 */
	protected NetworkListener mNetworkListener;

	public void hideNoNetworkNotification() {
			if (mNetWorkLinerLayout != null)
                mNetWorkLinerLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Cleared again in onDetach, so code that reads mActivity outside the attach-detach window
		// sees null.
		mActivity = getActivity();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}
    
    @Override
    public void onPause() {
    	super.onPause();
		// Only the home screen fragment has its banner view timer cancelled on pause.
		if (this instanceof NewHomeScreenFragment) {
			ZalteriaUIUtil.cancelBannerViewTimer();
		}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    	// Without a listener from setPermissionListener the result is dropped, and super is not
    	// called either way.
    	if (this.mPermissionListener != null) {
    		mPermissionListener.onRequestedPermissionsResult(requestCode, permissions, grantResults);
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		// Sets the banner from the connectivity state at resume; later changes reach it only
		// through NetworkListener.
		if (!NetworkUtil.isOnline())
			showNoNetworkNotification();
		else
			hideNoNetworkNotification();
	}
    
    @Override
    public void onStart() {
    	super.onStart();
        if (mNetWorkLinerLayout != null) {
            // A fresh banner view is inflated on each start and removed in onStop, so the
            // container holds one copy per started period.
            View view = mActivity.getLayoutInflater().inflate(R.layout.network_alert_custom_crouton_layout, null);
            mNetWorkLinerLayout.addView(view);
        }
        if (this instanceof NewHomeScreenFragment || this instanceof SmsListFragment
                || this instanceof MessagesExFragment || this instanceof VoiceMailFragment) {
            if (this.mNetworkListener == null) {
                this.mNetworkListener = new NetworkListener();
                InnerAPI.getAccountManager().registerNetworkListener(this.mNetworkListener);
            }
        }
    }

    @Override
    public void onStop() {
    	super.onStop();
        if (mNetWorkLinerLayout != null)
            mNetWorkLinerLayout.removeAllViews();
        if (this instanceof NewHomeScreenFragment || this instanceof SmsListFragment
                || this instanceof MessagesExFragment || this instanceof VoiceMailFragment) {
            // Clearing the field lets the next onStart register a new listener.
            if (this.mNetworkListener != null) {
                InnerAPI.getAccountManager().unregisterNetworkListener(this.mNetworkListener);
                this.mNetworkListener = null;
            }
        }
    }
    
	public void setPermissionListener(OnPermissionRequestCallbackListener mPermissionListener) {
		this.mPermissionListener = mPermissionListener;
	}

	public void showNoNetworkNotification() {
            if (mNetWorkLinerLayout != null)
                mNetWorkLinerLayout.setVisibility(View.VISIBLE);
	}
	
    /**
     * Casts mActivity to BaseActivity, so a host of any other type throws ClassCastException.
     */
    @Deprecated
	protected void updateHomeUpWithIcon(Drawable drawable) {
        ((BaseActivity)mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((BaseActivity)mActivity).getSupportActionBar().setIcon(drawable);
	}

    @Deprecated
    protected void updateHomeUpWithIconAndTitle(Drawable drawable, String title) {
        updateHomeUpWithIcon(drawable);
        ((BaseActivity) mActivity).setCustomTitle(title);
    }
	
	public interface OnPermissionRequestCallbackListener
	{
		public void onRequestedPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
	}

	/**
	 * A non-static inner class, so its callbacks drive this fragment's banner methods.
	 */
	class NetworkListener implements ServiceNetworkMonitor.NetworkConnectivityListener {
		@Override
		public void onNetworkConnected(NetworkInfo info) {
			hideNoNetworkNotification();
		}

		@Override
		public void onNetworkDisconnected() {
			showNoNetworkNotification();
		}
	}
}
