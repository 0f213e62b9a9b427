/*
 * Routes SIP start and stop, keep-alive pings, GSM call-state changes and call commands to one
 * SipPhoneController held by a lazily created process-wide instance. startSipStack creates the
 * controller on first use through initSip, which also registers it for network changes. Later
 * calls restart the stack on the existing controller. stopSip stops and drops the controller, so
 * the next startSipStack builds a fresh one. While no controller exists, every other method does
 * nothing, and isInCall answers false.
 */
package com.zalteria.sdk.android.internal.call;

import android.content.Intent;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor;
import com.zalteria.sdk.android.internal.service.sip.SipPhoneController;

public class ZKSipProcessHandler {
    protected static final String TAG = "[SIP] -"
            + ZKSipProcessHandler.class.getSimpleName();
    private static final boolean DBG = false;
    
    private static ZKSipProcessHandler instance = null;
    private SipPhoneController mSipPhone;
    
    private ZKSipProcessHandler()
    {
        
    }
    
    public static ZKSipProcessHandler getInstance()
    {
        if(instance == null)
        {
            instance = new ZKSipProcessHandler();
        }
        return instance;
    }
    
    public void sendPing()
    {
        if(mSipPhone != null)
        {
            mSipPhone.checkAndReleaseResourceIfNecessary();
            mSipPhone.updateKeepAlive();
        }
    }
    
    public void startSipStack()
    {
        if(mSipPhone == null)
        {
            initSip();
            if(mSipPhone != null)
            {
                mSipPhone.informToStartSipPhone();
            }
        }
        else
        {
            mSipPhone.startSipStack();
        }
    }
    
    /**
     * Each call replaces the field with a new controller and registers that controller as a
     * listener with the network monitor singleton.
     */
    public void initSip()
    {
        mSipPhone = new SipPhoneController(ZalteriaSDK.getApplicationContext());
        ServiceNetworkMonitor.getInstance(ZalteriaSDK.getApplicationContext()).registerNetworkListener(mSipPhone);
    }
    
    public void stopSip()
    {
        if(mSipPhone != null)
        {
            mSipPhone.stopSipPhoneController();
            // Clearing the field is what sends the next startSipStack down the initSip path again.
            mSipPhone = null;
        }
    }
    
    public void handleGSMPhoneStateChange(int inGSMCall)
    {
        if(mSipPhone != null)
        {
            mSipPhone.onGsmPhoneCallStateChanged(inGSMCall);
        }
    }
    public void handleSipCommand(Intent msgIntent)
    {
        if(mSipPhone != null)
        {
            mSipPhone.handleTelephonyCommandIntent(msgIntent);
        }
        
    }
    public void confirmActiveState()
    {
        if(mSipPhone != null)
            mSipPhone.informActive();
    }
    
    public void cancelCall(String callId)
    {
        if(mSipPhone != null)
        {
            mSipPhone.onCancel(callId);
        }
    }
    
    public boolean isInCall()
    {
    	
    	if(mSipPhone == null)
    		return false;
    	else
        	return mSipPhone.isInCall();
    }
    public void registerCallActiveStateListener(SipPhoneController.CallActiveStateListener listener)
    {
    	if(mSipPhone != null)
    		mSipPhone.setCallActiveStateListener(listener);
    }
    public void unRegisterCallActiveStateListener(SipPhoneController.CallActiveStateListener listener)
    {
    	// Clears whatever listener is set; the listener argument is not consulted.
    	if(mSipPhone != null)
    		mSipPhone.setCallActiveStateListener(null);
    }
}
