package com.zalteria.sdk.android.internal.common;

import android.net.NetworkInfo;

import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor;
import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor.NetworkConnectivityListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Notifies registered listeners when the network connectivity changes.
 */
public class NetworkConnectionChangeNotifier {
    /**
     * Instance of the NetworkConnectionChangeNotifier.
     */
    private static NetworkConnectionChangeNotifier mInstance;

    /**
     * List of WeakReferences to observers which want to be notified when the
     * state changes.
     */
    private final List<WeakReference<NetworkConnectivityListener>> mObservers;

    /**
     * Constructor for NetworkConnectionChangeNotifier. This is private so that
     * only this class can create it's objects.
     */
    private NetworkConnectionChangeNotifier() {
        mObservers = new ArrayList<>();
    }

    /**
     * Initializes this object as singleton.
     *
     * @return Instance of the NetworkConnectionChangeNotifier.
     */
    public static synchronized NetworkConnectionChangeNotifier getInstance() {
        // Created lazily on the first call and then reused for every later caller.
        if (mInstance == null) {
            mInstance = new NetworkConnectionChangeNotifier();
        }

        return mInstance;
    }

    /**
     * notify network connected.
     *
     * @param info NetworkInfo object.
     */
    public void notifyNetworkConnected(NetworkInfo info) {
        synchronized (mObservers) {
            if (mObservers.size() == 0) {
                return;
            }
            // Callbacks run while this lock is held. A listener must not register or unregister
            // from inside its callback: on the same thread the list would change during this loop
            // and throw ConcurrentModificationException.
            for (WeakReference<NetworkConnectivityListener> ref : mObservers) {
                ServiceNetworkMonitor.NetworkConnectivityListener obs = ref.get();
                // Entries whose listener was already garbage collected are skipped here. They are
                // only removed from the list by unregister().
                if (obs != null) {
                    obs.onNetworkConnected(info);
                }
            }
        }
    }

    /**
     * notify network disconnected.
     */
    public void notifyNetworkDisconnected() {
        synchronized (mObservers) {
            if (mObservers.size() == 0) {
                return;
            }
            for (WeakReference<NetworkConnectivityListener> ref : mObservers) {
                ServiceNetworkMonitor.NetworkConnectivityListener obs = ref.get();
                if (obs != null) {
                    obs.onNetworkDisconnected();
                }
            }
        }
    }

    /**
     * Method to register the NetworkConnectivityListener to the wrapped
     * observers list.
     *
     * @param observer NetworkConnectivityListener to register.
     */
    public void register(NetworkConnectivityListener observer) {
        synchronized (mObservers) {
            WeakReference<NetworkConnectivityListener> ref = new WeakReference<>(observer);
            // Only a weak reference is kept, so the caller must hold its own strong reference or
            // notifications stop. Registering the same listener twice makes it get notified twice.
            mObservers.add(ref);
        }
    }


    /**
     * Method to unregister the specified NetworkConnectivityListener from the wrapped
     * observers list.
     *
     * @param observer NetworkConnectivityListener to unregister.
     */
    public void unregister(NetworkConnectivityListener observer) {
        synchronized (mObservers) {
            Iterator<WeakReference<NetworkConnectivityListener>> iter = mObservers.iterator();
            while (iter.hasNext()) {
                WeakReference<NetworkConnectivityListener> ref = iter.next();
                NetworkConnectivityListener check = ref.get();
                // One pass removes every entry for this observer, including duplicates, and also
                // any cleared references.
                if (check == observer || check == null) {
                    iter.remove();
                }
            }
        }
    }
}
