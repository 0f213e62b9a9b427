/*
 * Keeps one shared list of contact-change listeners and calls each one that is still reachable
 * when notifyObservers runs. Listeners are held through weak references, so the list does not keep
 * them alive. A collected listener is skipped on notify, and its entry is dropped on the next
 * unregister call. Every read or change of the list synchronizes on the list itself.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import com.zalteria.sdk.android.ZKContactsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ContactsChangesNotifier {

	private static ContactsChangesNotifier mInstance;
	private final ArrayList<WeakReference<ZKContactsManager.OnContactsChangedListener>> mObservers;

	private ContactsChangesNotifier() {
		mObservers = new ArrayList<WeakReference<ZKContactsManager.OnContactsChangedListener>>();
	}

	/** @return static instance */
	public static ContactsChangesNotifier getInstance() {
		if (mInstance == null)
			mInstance = new ContactsChangesNotifier();
		return mInstance;
	}

	/** Notifies all the registered listeners */
	public void notifyObservers() {

		// Listeners run under this lock. The loop walks a copy, so registering or
		// unregistering from inside onContactsChanged does not disturb it.
		synchronized (mObservers) {

			if (mObservers.size() == 0)
				return;

			ZKContactsManager.OnContactsChangedListener aListener;

			for (WeakReference<ZKContactsManager.OnContactsChangedListener> aObserver : new ArrayList<WeakReference<ZKContactsManager.OnContactsChangedListener>>(mObservers)) {
				aListener = aObserver.get();
				if (aListener != null) {
					aListener.onContactsChanged();
				}
			}
		}

	}

	/**
	 * Register a listener
	 * 
	 * @param observer
	 */
	public void register(ZKContactsManager.OnContactsChangedListener observer) {

		synchronized (mObservers) {
			// There is no duplicate check. A listener registered twice gets two entries and is
			// called twice per notify. One unregister call removes both, because it scans the
			// whole list.
			mObservers.add(new WeakReference<ZKContactsManager.OnContactsChangedListener>(observer));
		}

	}

	/**
	 * Unregister a listener
	 * 
	 * @param observer
	 */
	public void unregister(ZKContactsManager.OnContactsChangedListener observer) {
		synchronized (mObservers) {
			Iterator<WeakReference<ZKContactsManager.OnContactsChangedListener>> aIterator = mObservers.iterator();

			while (aIterator.hasNext()) {
				WeakReference<ZKContactsManager.OnContactsChangedListener> aObserverRef = aIterator.next();
				ZKContactsManager.OnContactsChangedListener aObserver = aObserverRef.get();
				// Matching is by identity, not equals. The same pass also prunes entries whose
				// referent has been collected.
				if ((aObserver == observer) || (aObserver == null))
					aIterator.remove();
			}
		}

	}
}
