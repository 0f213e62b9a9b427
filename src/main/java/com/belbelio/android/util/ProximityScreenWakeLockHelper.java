/*
 * Wraps the proximity-sensor wake lock that turns the screen off when something is near it. The
 * constructor finds that wake-lock level by reflection, asks the power manager whether it is
 * supported, and creates the lock only if it is. Acquire and release do nothing when no lock was
 * created. Separately, turnOnScreenForPeriod wakes the screen with a short-lived lock of its own.
 */
package com.belbelio.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import com.jaltebex.VykeApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ProximityScreenWakeLockHelper
{
	private Context							mContext;
	private PowerManager.WakeLock							mProximityWakeLock;
	private boolean							mIsSupported;
	public ProximityScreenWakeLockHelper(Context context){
		mContext = context;
		initialize();
	}
	@SuppressWarnings("deprecation")
	private boolean initialize()
	{
		boolean isSupport = false;
		PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		
		try
		{
			// Any failure here, whether a missing field, a missing method or a failed invoke,
			// lands in the catch below and leaves the helper unsupported with a null lock.
			Field field = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			// get the int value
			Integer proximityLevel = (Integer)field.get(null);
			Method method = powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", int.class);
			if ((Boolean)method.invoke(powerManager, proximityLevel))
			{
				mProximityWakeLock = powerManager.newWakeLock(proximityLevel, "Exampleco");
				// Not reference counted, so one release undoes any number of acquire calls.
				mProximityWakeLock.setReferenceCounted(false);
				isSupport = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		mIsSupported = isSupport;
		return isSupport;
	}
	public void acquireIfPossible()
	{
		if (mProximityWakeLock != null)
		{
			mProximityWakeLock.acquire();
		}
	}
	public boolean isSupport()
	{
		return mIsSupported;
	}
	public void releaseIfPossible()
	{
		if (mProximityWakeLock != null)
			mProximityWakeLock.release();
	}
	@SuppressLint("Wakelock")
	public void turnOnScreenForPeriod(long milliseconds)
	{
		PowerManager pm = (PowerManager)VykeApplication.getApplication().getSystemService(Context.POWER_SERVICE); 
		// Acts only while the screen is off. The timed acquire releases this lock by itself after
		// the given milliseconds, and the lock is not kept anywhere.
		if(!pm.isScreenOn()) 
		{ 
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Exampleco screen"); 
			wl.acquire(milliseconds); 
		}
	}
}
