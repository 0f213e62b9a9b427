/*
 * Implements the XMPP manager contract by delegating to the native JNIBridge and ZKIMManagerImpl
 * rather than holding a connection of its own. Constructing it registers the object as the
 * bridge's calling-signal listener, so incoming "invite" and "cancel" signals arrive in
 * onReceiveXmppCallingSignal. Outgoing invite and cancel messages go through sendSignalForCalling
 * with the same strings. Most operations first check whether IM is disabled in config, and then do
 * nothing or return false. Connect, disconnect, status, dismiss and bye do nothing.
 */
package com.zalteria.sdk.android.internal.service.xmpp;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;

public class TringXmppManagerImpl implements XmppManagerIntf, JNIBridge.OnXmppCallingSignalListener {

    private static final boolean DBG = false;

    private static final String TAG = TringXmppManagerImpl.class.getSimpleName();

    private CallSignalListener mCallSignalListener;

    public TringXmppManagerImpl(CallSignalListener callListener) {
        mCallSignalListener = callListener;
        JNIBridge.getBridge().setCallingSignalListener(this);
    }

    private boolean isIMDisabled() {
        if (ZKConfigHelper.getInstance().isIMDisabled()) {
            return true;
        }

        return false;
    }

    @Override
    public void connect() {
    }

    @Override
    public void connectInBackground() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void disconnectInBackground() {
        if (isIMDisabled()) {
            return;
        }

        if (ZKIMManagerImpl.getInstance() != null) {
            ZKIMManagerImpl.getInstance().stopIMService();
        }
    }

    @Override
    public void sendInviteForCall(String address, String sessionID) {
        if (isIMDisabled()) {
            return;
        }

        JNIBridge.getBridge().sendSignalForCalling(address, "invite");
    }

    @Override
    public void sendStatusMessage(String address, String idStr, String sessionID, String status) {
    }

    @Override
    public void sendDismissMessage(String address) {
    }

    @Override
    public void sendCancelMessage(String address) {
        if (isIMDisabled()) {
            return;
        }

        JNIBridge.getBridge().sendSignalForCalling(address, "cancel");
    }

    @Override
    public void sendByeMessage(String address) {
    }

    @Override
    public boolean sendPingToServer() {
        if (ZKConfigHelper.getInstance().isIMDisabled()) {
            return false;
        }

        // Without an IM connection the native ping is not attempted.
        if (!ZKIMManagerImpl.getInstance().hasIMConnection()) {
            return false;
        }

        // The bridge reports success as 0, and any other result maps to false.
        int result = JNIBridge.getBridge().sendPingToServer();

        return (result == 0);
    }

    @Override
    public boolean isConnected() {
        if (isIMDisabled()) {
            return false;
        }
        return ZKIMManagerImpl.getInstance().hasIMConnection();
    }

    @Override
    public boolean isConnectedOrConnecting() {
        if (isIMDisabled()) {
            return false;
        }
        return ZKIMManagerImpl.getInstance().hasIMConnection();
    }


    @Override
    public void onReceiveXmppCallingSignal(String signalType, String jid) {
        // A null listener drops every signal, including invite, even though the invite branch does
        // not use the listener.
        if (mCallSignalListener == null) {
            return;
        }

        // An invite starts telephony with the application context instead of notifying the
        // listener, while a cancel is passed to the listener with the sender's jid.
        if ("invite".equals(signalType)) {
            ZalteriaSDK.getTelephony().start(ZalteriaSDK.getApplicationContext());
        } else if ("cancel".equals(signalType)) {
            mCallSignalListener.onCancel(jid);
        }

    }
}
