/*
 * Declares the contract for call signalling over XMPP: connection control, sending invite, cancel,
 * bye, dismiss and status messages, and a server ping. CallSignalListener is the callback for
 * incoming signals, each keyed by the remote address.
 */
package com.zalteria.sdk.android.internal.service.xmpp;

public interface XmppManagerIntf {

    public interface CallSignalListener {
        public void onInvite(String address);

        public void onCancel(String address);

        public void onBye(String address);

        public void onDismiss(String address);
    }

    void connect();

    void connectInBackground();

    void disconnect();

    void disconnectInBackground();

    void sendInviteForCall(String address, String sessionID);

    void sendDismissMessage(String address);

    void sendCancelMessage(String address);

    void sendByeMessage(String address);

    void sendStatusMessage(String address, String idStr, String sessionID, String status);

    boolean sendPingToServer();

    boolean isConnected();

    boolean isConnectedOrConnecting();

}
