/*
 * Keeps one shared handler that owns a lazily created XMPP manager and forwards IM requests to the
 * native bridge only while that manager is connected and no logout is running. initXMPP creates
 * the manager with a listener that turns XMPP call signals into SIP handler actions. stopXMPP
 * disconnects and drops it, after which the guarded methods do nothing until initXMPP or
 * startIMService creates a new one. fireIfNeeded, sendPing and wakeup keep the connection alive,
 * and wakeup restarts the IM service when a ping is not sent.
 */
package com.zalteria.sdk.android.internal.im;

import com.zalteria.sdk.android.internal.call.ZKSipProcessHandler;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.service.xmpp.TringXmppManagerImpl;
import com.zalteria.sdk.android.internal.service.xmpp.XmppManagerIntf;

public class ZKIMProcessHandler {

    private static final boolean DBG = false;
    protected static final String TAG = "[SIP] -" + ZKIMProcessHandler.class.getSimpleName();
    private XmppManagerIntf mXmppManager;
    private static ZKIMProcessHandler instance;

    private ZKIMProcessHandler() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ZKIMProcessHandler getInstance() {
        if (instance == null) {
            instance = new ZKIMProcessHandler();
        }
        return instance;
    }

    /**
     * Passed to every manager that initXMPP creates: a cancel signal cancels the SIP call with
     * that id, an invite confirms the SIP handler's active state, and dismiss and bye take no
     * action here.
     */
    private final XmppManagerIntf.CallSignalListener mXmppCallSignalListener = new XmppManagerIntf.CallSignalListener() {

        @Override
        public void onCancel(String callId) {
            ZKSipProcessHandler.getInstance().cancelCall(callId);
        }

        @Override
        public void onInvite(String callId) {
            ZKSipProcessHandler.getInstance().confirmActiveState();
        }

        @Override
        public void onDismiss(String callId) {

        }

        @Override
        public void onBye(String callId) {

        }
    };

    /**
     * The native bridge answers only while connected with no logout running; otherwise the result
     * is the connection state, so a connected manager during logout reports true and a
     * disconnected one reports false.
     */
    public boolean isIMInitializationInProgress() {
        if (mXmppManager == null)
            return false;
        if (mXmppManager.isConnected() && !isLogoutProcessing())
            return JNIBridge.getBridge().isIMInitializationInProgress();
        else
            return (mXmppManager != null && mXmppManager.isConnected());
    }

    /**
     * Silently ignored when there is no manager, no connection, or a logout in progress.
     */
    public void markIMInitializationAsStarted(boolean started) {
        if (mXmppManager == null)
            return;
        if (mXmppManager.isConnected() && !isLogoutProcessing())
            JNIBridge.getBridge().markIMInitializationAsStarted(started);
    }

    public void getUpdatedArchives(String callingJID) {
        if (mXmppManager == null)
            return;
        if (mXmppManager.isConnected() && !isLogoutProcessing())
            JNIBridge.getBridge().getUpdatedArchives(callingJID);
    }

    public void getRoomConfiguration(String callingJID) {
        if (mXmppManager == null)
            return;
        if (mXmppManager.isConnected() && !isLogoutProcessing())
            JNIBridge.getBridge().getRoomConfiguration(callingJID);
    }

    public void getRoomParticipants(String callingJID) {
        if (mXmppManager == null)
            return;
        if (mXmppManager.isConnected() && !isLogoutProcessing())
            JNIBridge.getBridge().getRoomParticipants(callingJID);
    }

    /**
     * The paging arguments go to the bridge unchanged, under the same connection and logout guard
     * as the other requests.
     */
    public void requestArchiveMessages(final String callingJID, boolean addServerChatId,
                                       String archiveId, int maxMessagesToGet) {
        if (mXmppManager == null)
            return;
        if (mXmppManager.isConnected()
                && !isLogoutProcessing())
            JNIBridge.getBridge().requestArchiveMessages(callingJID, addServerChatId, archiveId,
                    maxMessagesToGet);
    }

    /**
     * Makes sure a manager exists, then starts the IM service on a new thread so the caller is not
     * blocked; each call starts another thread.
     */
    public void startIMService() {
        if (mXmppManager == null) {
            initXMPP();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ZKIMManagerImpl.getInstance().startIMService();
            }
        }).start();

    }

    /**
     * Clearing the field makes the guarded methods return early and lets initXMPP build a fresh
     * manager later.
     */
    public void stopXMPP() {
        if (mXmppManager != null) {
            mXmppManager.disconnectInBackground();
            mXmppManager = null;
        }
    }

    public void initXMPP() {
        if (mXmppManager == null)
            mXmppManager = new TringXmppManagerImpl(mXmppCallSignalListener);
    }

    /**
     * Starts a background connect only when a manager exists, it is neither connected nor
     * connecting, and a user is logged in.
     */
    public void fireIfNeeded() {
        if (mXmppManager == null) {
            return;
        }

        if (mXmppManager.isConnectedOrConnecting()) {
            return;
        }

        if (SettingsManager.getInstance().hasUserLoggedIn()) {
            mXmppManager.connectInBackground();
        }
    }

    public void sendPing() {
        if (mXmppManager == null) {
            return;
        }
        mXmppManager.sendPingToServer();
    }

    public void wakeup() {
        if (mXmppManager == null) {
            return;
        }
        // A ping that reports failure restarts the IM service, which keeps the existing manager
        // because the field is not null.
        if (!mXmppManager.sendPingToServer()) {
            startIMService();
        }
    }

    /**
     * Reads the logout flag held by the IM manager singleton; every guarded method checks it.
     */
    public boolean isLogoutProcessing() {
        return ZKIMManagerImpl.getInstance().isLogOutProcessing();
    }
}
