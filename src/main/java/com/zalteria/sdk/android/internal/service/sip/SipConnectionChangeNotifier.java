/*
 * Lazily creates one shared notifier that keeps a list of account state listeners and passes each
 * non-null SipAccountState to all of them. notifyObservers runs the callbacks on the caller's
 * thread while holding the list lock, and register and unregister take the same lock.
 */
package com.zalteria.sdk.android.internal.service.sip;

import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;

import java.util.ArrayList;
import java.util.Iterator;

public class SipConnectionChangeNotifier {
    private static SipConnectionChangeNotifier mInstance;
    /**
     * Guarded by its own monitor. register does not check for duplicates, so a listener added
     * twice is called twice.
     */
    private final ArrayList<ZKSipManager.AccountStateListener> mObservers = new ArrayList<>();

    private SipConnectionChangeNotifier(){
    }

    public static synchronized SipConnectionChangeNotifier getInstance(){
        if(mInstance == null){
            mInstance = new SipConnectionChangeNotifier();
        }
        return mInstance;
    }

    public void notifyObservers(SipAccountState stats){
        if(stats == null){
            return;
        }

        synchronized (mObservers) {
            if(mObservers.size() == 0){
                return;
            }

            // Iterates a copy, so a callback that registers or unregisters does not break the
            // loop; such changes take effect from the next notification.
            for (ZKSipManager.AccountStateListener listener : new ArrayList<>(mObservers)) {
                if (listener != null) {
                    listener.onAccountStateChanged(stats);
                }
            }
        }

    }

    public void register(ZKSipManager.AccountStateListener observer){
        synchronized (mObservers){
            mObservers.add(observer);
        }
    }

    public void unregister(ZKSipManager.AccountStateListener observer){
        synchronized (mObservers) {
            Iterator<ZKSipManager.AccountStateListener> iterator = mObservers.iterator();
            while (iterator.hasNext()){
                ZKSipManager.AccountStateListener listener = iterator.next();
                // Matches by identity and removes every copy of the listener.
                if(listener != null && listener == observer){
                    iterator.remove();
                }
            }
        }
    }
}
