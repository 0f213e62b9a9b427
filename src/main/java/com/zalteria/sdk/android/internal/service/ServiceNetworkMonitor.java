/*
 * Watches connectivity broadcasts for the whole process through one lazily created instance bound
 * to the application context. startMonitoring records the current network type and registers a
 * receiver, and stopMonitoring unregisters it; both are synchronized and guarded by mIsMonitoring.
 * On each broadcast, onReceiveConnectivityChanged works out the active network type and acts only
 * when it differs from the stored one. It then notifies each registered
 * NetworkConnectivityListener, followed by NetworkConnectionChangeNotifier. isNetworkConnected
 * answers directly from ConnectivityManager, whether or not monitoring is on.
 */
package com.zalteria.sdk.android.internal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalteria.sdk.android.internal.common.NetworkConnectionChangeNotifier;

import java.util.Vector;

public class ServiceNetworkMonitor {
    private static final boolean DBG = false;
    private static final String TAG = "[SDK] -" + ServiceNetworkMonitor.class.getSimpleName();
    /**
     * Stands for "no connected network" in mActivityNetworkType and getNetworkTypeString.
     */
    private static final int NETWORK_TYPE_NONE = -1;

    private static ServiceNetworkMonitor instance = null;

    private Context mContext;
    private int mActivityNetworkType = NETWORK_TYPE_NONE;
    private boolean mIsMonitoring;

    private Vector<NetworkConnectivityListener> networkChangeListenerList = new Vector<NetworkConnectivityListener>();



    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveConnectivityChanged(context, intent);
        }
    };

    private ServiceNetworkMonitor(Context context) {
        mContext = context;
    }

    public static ServiceNetworkMonitor getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, not an Activity or Service passed in; later
            // calls ignore their argument once the instance exists.
            instance = new ServiceNetworkMonitor(context.getApplicationContext());
        }

        return instance;
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cmm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cmm.getActiveNetworkInfo();
    }

    private int getActivtNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        int type = NETWORK_TYPE_NONE;
        // An active network that is not yet connected counts as NETWORK_TYPE_NONE.
        if (info != null && info.isConnected()) {
            type = info.getType();
        }
        return type;
    }

    private String getNetworkTypeString(int netType) {
        // Maps NONE, mobile and Wi-Fi to labels; any other ConnectivityManager type becomes
        // "Other".
        String networkType = null;
        switch (netType) {
            case NETWORK_TYPE_NONE:
                networkType = "NoNetwork";
                break;
            case ConnectivityManager.TYPE_MOBILE:
                networkType = "Mobile";
                break;
            case ConnectivityManager.TYPE_WIFI:
                networkType = "Wi-Fi";
                break;
            default:
                networkType = "Other";
        }
        return networkType;
    }

    private void innerOnNetworkConnected(NetworkInfo netInfo) {
        // Registered listeners are called first, in the order they were added, before the shared
        // notifier.
        for (NetworkConnectivityListener l : networkChangeListenerList) {
            l.onNetworkConnected(netInfo);
        }
        // The notifier is called once per event, whatever the number of listeners.
        NetworkConnectionChangeNotifier.getInstance().notifyNetworkConnected(netInfo);
    }

    private void innerOnNetworkDisconnected() {
        for (NetworkConnectivityListener l : networkChangeListenerList) {
            l.onNetworkDisconnected();
        }
        NetworkConnectionChangeNotifier.getInstance().notifyNetworkDisconnected();
    }

    private void onReceiveConnectivityChanged(Context context, Intent intent) {
        int newNetType = NETWORK_TYPE_NONE;
        NetworkInfo info = getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            newNetType = info.getType();
        }
        // Listeners are only told when the network type actually changes
        if (newNetType != mActivityNetworkType) {
            // Example: stored Wi-Fi, new mobile gives a connected event with the mobile info and
            // no disconnect in between; stored Wi-Fi, new NONE gives a disconnected event; Wi-Fi
            // followed by Wi-Fi gives nothing.
            mActivityNetworkType = newNetType;
            if (newNetType != NETWORK_TYPE_NONE) {
                innerOnNetworkConnected(info);
            } else {
                innerOnNetworkDisconnected();
            }
        }
    }

    public Vector<NetworkConnectivityListener> getNetworkListenerList() {
        // Returns the list itself, so changes made through it change which listeners are notified.
        return networkChangeListenerList;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cmm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cmm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        return false;
    }

    public void registerNetworkListener(NetworkConnectivityListener l) {
        // Null listeners are ignored, and a listener already present is not added twice, so each
        // is called once per event.
        if (l != null && !networkChangeListenerList.contains(l)) {
            networkChangeListenerList.add(l);
        }
    }

    public synchronized void startMonitoring() {
        if (mIsMonitoring) {
            return;
        }

        if (mContext == null || mReceiver == null) {
            return;
        }
        // Seeded from the current state, so a first broadcast that reports the network already in
        // use causes no notification.
        mActivityNetworkType = getActivtNetworkType();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mReceiver, filter);
        mIsMonitoring = true;
    }

    public synchronized void stopMonitoring() {
        if (mIsMonitoring && mContext != null && mReceiver != null) {
            // Called only while monitoring: Context.unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            mContext.unregisterReceiver(mReceiver);
        }

        // Cleared even when nothing was registered, so a later startMonitoring registers the
        // receiver again.
        mIsMonitoring = false;
    }

    public void unregisterNetworkListener(NetworkConnectivityListener l) {
        if (l != null) {
            networkChangeListenerList.remove(l);
        }
    }

    public static interface NetworkConnectivityListener {
        void onNetworkConnected(NetworkInfo info);

        void onNetworkDisconnected();
    }
}
