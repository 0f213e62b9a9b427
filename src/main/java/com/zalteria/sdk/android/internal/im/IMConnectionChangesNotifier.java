/*
 * Sends IM connection changes and initialization progress to listeners kept in two separate lists
 * of weak references, each list guarded by its own monitor. The register and unregister overloads
 * pick the list by the listener's type. Each notify method walks a snapshot of its list under that
 * lock and skips references whose listener has been garbage collected. Cleared references are
 * removed only when unregister runs on the same list. notifyObserversInBackground delivers the
 * connection event on a new thread, so those callbacks arrive off the caller's thread.
 */
package com.zalteria.sdk.android.internal.im;

import com.zalteria.sdk.android.ZKIMManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class IMConnectionChangesNotifier {
    private static final String TAG = "[SDK] -" + IMConnectionChangesNotifier.class.getSimpleName();
    public final static boolean DBG_LOG = false;

    /**
     * Created lazily by getInstance, which is a synchronized static method, so concurrent first
     * calls build one instance.
     */
    private static IMConnectionChangesNotifier mInstance;

    /**
     * Weak references let a listener be collected without unregistering. The same listener
     * registered twice is stored twice and is called twice per event.
     */
    private final ArrayList<WeakReference<ZKIMManager.OnIMConnectionChangedListener>> mObservers = new ArrayList<>();

    private final ArrayList<WeakReference<ZKIMManager.OnIMInitializationUpdateListener>> mInitializationObservers = new ArrayList<>();

    private IMConnectionChangesNotifier(){}

    public static synchronized IMConnectionChangesNotifier getInstance(){
        if(mInstance == null){
            mInstance = new IMConnectionChangesNotifier();
        }
        return mInstance;
    }

    /**
     * Listeners are called in registration order, on the thread that calls this method.
     */
    public void initializationIMEnd(){
        synchronized (mInitializationObservers){
            // Callbacks run while the list lock is held. A listener that registers or unregisters
            // from inside its callback re-enters the lock on the same thread. The loop walks a
            // copy of the list, so such changes do not disturb it.
            for(WeakReference<ZKIMManager.OnIMInitializationUpdateListener> connectionChangedListenerWeakReference : new ArrayList<>(mInitializationObservers)){
                ZKIMManager.OnIMInitializationUpdateListener l = connectionChangedListenerWeakReference.get();
                if(l == null){
                    continue;
                }
                l.onFinished();
            }
        }
    }

    /**
     * The value is passed on unchanged; no range is enforced here.
     */
    public void initializationIMInProgress(int percentage){
        synchronized (mInitializationObservers){
            for(WeakReference<ZKIMManager.OnIMInitializationUpdateListener> connectionChangedListenerWeakReference : new ArrayList<>(mInitializationObservers)){
                ZKIMManager.OnIMInitializationUpdateListener l = connectionChangedListenerWeakReference.get();
                if(l == null){
                    continue;
                }
                l.onProgress(percentage);
            }
        }
    }

    public void initializationStarted(){
        synchronized (mInitializationObservers){
            for(WeakReference<ZKIMManager.OnIMInitializationUpdateListener> connectionChangedListenerWeakReference : new ArrayList<>(mInitializationObservers)){
                ZKIMManager.OnIMInitializationUpdateListener l = connectionChangedListenerWeakReference.get();
                if(l == null){
                    continue;
                }
                l.onStarted();
            }
        }
    }

    /**
     * Callbacks run on the caller's thread while the mObservers lock is held. A listener that
     * blocks therefore stalls register and unregister calls on other threads until it returns.
     */
    public void notifyObservers(boolean hasConnection) {
        synchronized (mObservers) {
            if(mObservers.size() == 0){
                return;
            }
            for(WeakReference<ZKIMManager.OnIMConnectionChangedListener> connectionChangedListenerWeakReference : new ArrayList<>(mObservers)){
                ZKIMManager.OnIMConnectionChangedListener l = connectionChangedListenerWeakReference.get();
                if(l == null){
                    continue;
                }
                l.onIMConnectionChanged(hasConnection);
            }
        }
    }

    /**
     * Each call starts its own unpooled thread. Two quick calls, for example true then false, can
     * reach listeners in either order.
     */
    public void notifyObserversInBackground(final boolean hasConnection){
        new Thread(new Runnable() {
            @Override
            public void run() {
                notifyObservers(hasConnection);
            }
        }).start();
    }

    public void register(ZKIMManager.OnIMConnectionChangedListener listener){
        synchronized (mObservers){
            // There is no duplicate check, and null is accepted. A null listener's reference reads
            // as cleared, so it is skipped and later removed by unregister.
            mObservers.add(new WeakReference<ZKIMManager.OnIMConnectionChangedListener>(listener));
        }
    }

    public void unregister(ZKIMManager.OnIMConnectionChangedListener listener){
        synchronized (mObservers){
            Iterator<WeakReference<ZKIMManager.OnIMConnectionChangedListener>> iterator = mObservers.iterator();
            while (iterator.hasNext()){
                WeakReference<ZKIMManager.OnIMConnectionChangedListener> connectionChangedListenerWeakReference = iterator.next();
                ZKIMManager.OnIMConnectionChangedListener l = connectionChangedListenerWeakReference.get();
                // The match is by identity, not equals. One pass removes every copy of the
                // listener and every cleared reference.
                if(l == listener || l == null){
                    iterator.remove();
                }
            }
        }
    }

    public void register(ZKIMManager.OnIMInitializationUpdateListener listener){
        synchronized (mInitializationObservers){
            // As with connection listeners, there is no duplicate check, so a repeated
            // registration gets repeated callbacks.
            mInitializationObservers.add(new WeakReference<ZKIMManager.OnIMInitializationUpdateListener>(listener));
        }
    }

    public void unregister(ZKIMManager.OnIMInitializationUpdateListener listener){
        synchronized (mInitializationObservers){
            Iterator<WeakReference<ZKIMManager.OnIMInitializationUpdateListener>> iterator = mInitializationObservers.iterator();
            while (iterator.hasNext()){
                WeakReference<ZKIMManager.OnIMInitializationUpdateListener> connectionChangedListenerWeakReference = iterator.next();
                ZKIMManager.OnIMInitializationUpdateListener l = connectionChangedListenerWeakReference.get();
                // Removes all copies of the listener and any cleared references in a single pass.
                if(l == listener || l == null){
                    iterator.remove();
                }
            }
        }
    }
}
