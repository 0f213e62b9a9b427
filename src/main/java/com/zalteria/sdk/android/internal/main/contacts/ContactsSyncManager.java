/*
 * Keeps the device address book in step with the server by uploading phone numbers that are not
 * yet in the local address book cache. Sync requests come from a content observer on the Contacts
 * URI, from going to the foreground and from push messages. Each request goes through
 * fireChecking, which checks the network, a persisted IS_CONTACT_SYNCING flag and a two-minute
 * retry interval, then runs backgroundJob on a new thread. backgroundJob reads every native phone
 * number, reconciles saved contact-group entries, filters out numbers that are already cached, and
 * uploads the rest in batches of 2000. Each batch whose upload and read-back both succeed is saved
 * to the cache before observers are notified.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.innerapi.ZKSubItemInContactGroup;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.contacts.NativeContactsAccessHelper.ContactPhoneNumber;
import com.zalteria.sdk.android.internal.main.dao.AddressBookContactsDAO;
import com.zalteria.sdk.android.internal.main.dao.ContactGroupIdentifiersTable;
import com.zalteria.sdk.android.internal.main.dao.SubItemInContactGroupEx;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.AddressbookContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ContactsSyncManager
{
	private static final String TAG = "ContactsSyncManager";
	/**
	 * LOCK is this single instance, so synchronized (LOCK) blocks and the synchronized
	 * fireChecking method share one monitor; the private constructor means no other instance
	 * exists.
	 */
	private static final ContactsSyncManager mInstance =
			new ContactsSyncManager();
	private static final Object LOCK = mInstance;
	/**
	 * 24 hours in milliseconds (86,400,000), the distance hasReachPeriodicCheckThreadhold tests
	 * against the persisted sync timestamp.
	 */
	private static final long SUPPRESSION_LENGTH = 24 * 60 * 60 * 1000;
	/**
	 * Two minutes in milliseconds (120,000); once this much time separates now from the persisted
	 * sync timestamp, a set IS_CONTACT_SYNCING flag no longer blocks a request.
	 */
	private static final long FAILURE_RETRY_LENGTH = 2 * 60 * 1000;
	private static final String IS_CONTACT_SYNCING = "is_contact_syncing";
	private static final int MAX_NO_CONTACT_SYNC = 2000;
	/**
	 * In-process start time of the latest backgroundJob run, guarded by LOCK; -1 (never run) and 0
	 * (set by prepareForCompleteContactSync) both fail the 0 < check, so the next run is not
	 * throttled.
	 */
	private static long lastSyncTime = -1;
	private static final boolean DBG = false;
	/**
	 * Volatile so the unlocked null check in subscribeContactsChangeEventIfNeeded sees an observer
	 * registered by another thread.
	 */
	private volatile AddressBookContentObserver mContactsChangesObserver;

	public class AddressBookContentObserver extends ContentObserver
	{
		public AddressBookContentObserver()
		{
			// With no Handler, onChange runs on whatever thread delivers the notification, not on
			// a looper thread.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			// Each notification gets its own Timer that fires once after 1000 ms, so the notifying
			// thread does not wait on the database or network.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					onChangeEventFromAndroidContacts();

					// These caches are cleared while the sync that fireChecking may have started
					// is running on its own thread.
					InternationalContactsProvider.clearCacheData();
					ZKAddressBookAccessor.clearContactsCache();
					ZKChatImpl.clearParticipantsCache();
					ZKIMManagerImpl.getInstance().updateChatName();
				}
			}, 1000);
		}

		@Override
		public boolean deliverSelfNotifications()
		{
			// Changes written by this app itself also trigger onChange.
			return true;
		}
	}

	private ContactsSyncManager()
	{

	}

	/**
	 * Math.abs makes a persisted timestamp later than now (for example after the clock was set
	 * back) count as distance too.
	 */
	private boolean hasReachAboveThreadhold()
	{
		long now = System.currentTimeMillis();
		long lastSyncTime = SettingsManager.getInstance().getLastContactSyncTimestamp();
		long delta = Math.abs(now - lastSyncTime);

		return delta >= FAILURE_RETRY_LENGTH;
	}

	private boolean hasReachPeriodicCheckThreadhold()
	{
		long now = System.currentTimeMillis();
		long lastSyncTime = SettingsManager.getInstance().getLastContactSyncTimestamp();
		long delta = Math.abs(now - lastSyncTime);

		return delta >= SUPPRESSION_LENGTH;
	}

	// returns the contacts whose phone number is not yet in the address book cache
	private ArrayList<ContactPhoneNumber> getDeltaCachedContact(
			ArrayList<ContactPhoneNumber> contacts)
	{
		ArrayList<ContactPhoneNumber> deltaContacts =
				new ArrayList<ContactPhoneNumber>();
		// Null or empty input yields an empty list, never null.
		if (contacts != null && contacts.size() != 0)
		{
			AddressBookContactsDAO dao = AddressBookContactsDAO.getInstance();
			long startTime = System.currentTimeMillis();
			// The cache is keyed by contactId; a contact counts as cached only if its non-empty
			// number equals one of the numbers under its id, e.g. contact 7 with "555" against 7 →
			// ["555", "556"] is skipped, while a contact with an empty number is always returned.
			HashMap<Long, ArrayList<AddressbookContact>> caches =
					dao.getAllAddressbookContactsInHashTable();
			long endTime = System.currentTimeMillis();
			ZKLog.i(TAG, "Read 1: " + (endTime - startTime));
			if (caches != null && caches.size() != 0)
			{
				Outer_loop: for (ContactPhoneNumber contact : contacts)
				{
					ArrayList<AddressbookContact> cachedContacts =
							caches.get(contact.contactId);
					if (cachedContacts == null)
					{
						deltaContacts.add(contact);
						continue;
					}
					for (AddressbookContact cachedContact : cachedContacts)
					{
						if (!TextUtils.isEmpty(contact.phoneNumber)
								&& contact.phoneNumber.equals(cachedContact.number))
						{
							// cached, continue to outer loop
							continue Outer_loop;
						}
					}
					// means need to check with the servers
					deltaContacts.add(contact);
				}
			}
			else
			{
				// With no cache at all, every contact is returned, which makes checkAll true in
				// backgroundJob.
				deltaContacts.addAll(contacts);
			}
		}
		return deltaContacts;
	}

	private void updatePhoneBookContactsCacheToDB(
			ArrayList<ContactPhoneNumber> contacts)
	{
		AddressBookContactsDAO dao = AddressBookContactsDAO.getInstance();
		if ((contacts != null) && (contacts.size() > 0))
		{
			dao.insertContactsFromPhoneAddressBook(contacts);
		}
	}

	private void deletePhoneBookContactsCacheToDB()
	{
		AddressBookContactsDAO dao = AddressBookContactsDAO.getInstance();
		dao.deleteAllAddressbookContacts();
	}

	private void backgroundJob(boolean forceSync)
	{
		// skip when the last sync started less than 15 sec ago, unless forced
		synchronized (LOCK)
		{
			// The check and the update of lastSyncTime happen under one lock, so two threads
			// cannot both pass the 15-second window.
			if (!forceSync
					&& 0 < lastSyncTime
					&& System.currentTimeMillis() - lastSyncTime < 15 * 1000)
			{
				return;
			}

			lastSyncTime = System.currentTimeMillis();
		}

		if (forceSync)
			// For de-deletion: we need to clear phone book cache to re-upload
			// all.
			deletePhoneBookContactsCacheToDB();

		long startTime = System.currentTimeMillis();

		ContactsTempStatics.getInstance().rootStart = startTime;
		ContactsTempStatics.getInstance().readAllStart = startTime;
		// The timing fields go to the shared ContactsTempStatics instance, which later runs
		// overwrite.
		ArrayList<ContactPhoneNumber> allContacts = NativeContactsAccessHelper.getUnsortedContactPhoneNumbers();
		ContactsTempStatics.getInstance().readAllEnd =
				System.currentTimeMillis();

		ContactsTempStatics.getInstance().conGrpUpdateStart =
				System.currentTimeMillis();
		// Group entries are reconciled against the full list, before delta filtering, so this
		// happens even when nothing new is uploaded.
		updateContactGroupsDataIfNeeded(allContacts);
		ContactsTempStatics.getInstance().conGrpUpdateEnd =
				System.currentTimeMillis();

		ArrayList<ContactPhoneNumber> contacts = getDeltaCachedContact(allContacts);

		// Returning here skips rootEnd and the observer notification.
		if (contacts == null || contacts.size() == 0)
		{
			return;
		}

		int allSize = allContacts.size();
		int deltaSize = contacts.size();
		// Equal sizes mean nothing was cached (for example after forceSync cleared it): 300
		// contacts read and 300 in the delta.
		boolean checkAll = allSize == deltaSize;
		final int MAX_SIZE_UPLOAD = MAX_NO_CONTACT_SYNC;

		ArrayList<ArrayList<ContactPhoneNumber>> phoneNumbersLists =
				new ArrayList<ArrayList<ContactPhoneNumber>>();
		ArrayList<ContactPhoneNumber> phoneNumbers =
				new ArrayList<ContactPhoneNumber>();
		for (int i = 0; i < contacts.size(); ++i)
		{
			phoneNumbers.add(contacts.get(i));
			// A batch is closed after index i is added, so the first batch holds indices 0..1999.
			// For 4500 contacts the batches are 2000, 2000 and 500.
			if ((i + 1) % MAX_SIZE_UPLOAD == 0)
			{
				phoneNumbersLists.add(phoneNumbers);
				phoneNumbers = new ArrayList<ContactPhoneNumber>();
			}
		}
		if (phoneNumbers.size() > 0)
		{
			phoneNumbersLists.add(phoneNumbers);
		}
		if (phoneNumbersLists.size() > 0)
		{
			// delete cache first
			if (checkAll)
			{
				// Clearing the whole cache drops rows for contacts no longer on the device; the
				// loop below refills it batch by batch.
				deletePhoneBookContactsCacheToDB();
			}
			for (int i = 0; i < phoneNumbersLists.size(); i++)
			{
				phoneNumbers = phoneNumbersLists.get(i);
				// A negative result marks a failed upload; that batch is not retried here, and
				// because it is not saved, the next run's delta includes it again.
				long beginResponseTs =
						new FESHelperForUploadContacts().doUpload(phoneNumbers);
				boolean syncSucceeded = beginResponseTs >= 0;
				if (syncSucceeded)
				{
					// The cache is written only when both the upload and the read-back succeed for
					// this batch.
					boolean succeeded =
							new FESHelperForReadConnections()
									.execute(phoneNumbers);
					if (succeeded)
					{
						// save to the database
						ContactsTempStatics.getInstance().savingStart =
								System.currentTimeMillis();
						updatePhoneBookContactsCacheToDB(phoneNumbers);
						ContactsTempStatics.getInstance().savingEnd =
								System.currentTimeMillis();
					}
				}
			}// for
			// Refresh and notify run once after all batches, whatever the outcome of each one.
			ContactsSameConnectionsProvider.updateCache();
			ContactsChangesNotifier.getInstance().notifyObservers();
		}

		ContactsTempStatics.getInstance().rootEnd = System.currentTimeMillis();
	}

	/**
	 * Synchronized on the singleton (the same monitor as LOCK), so reading and setting the flag is
	 * atomic among callers in this process.
	 */
	private synchronized void fireChecking(final boolean forceSync)
	{
		boolean status =
				NetworkUtility.isNetworkConnected(ZalteriaSDK
						.getApplicationContext());
		if (!status)
		{
			return;
		}

		boolean isSyncing = SettingsManager.getInstance().fetchBoolean(IS_CONTACT_SYNCING);
		
		// A forced request ignores the flag; a normal one is dropped while the flag is set and
		// less than two minutes separate now from the last stored sync time.
		if (!forceSync && isSyncing && !hasReachAboveThreadhold())
		{
			return;
		}
		// The flag is set before the thread starts, so overlapping requests see it at once.
		SettingsManager.getInstance().commitBoolean(IS_CONTACT_SYNCING, true);
		Thread thread = new Thread(new Runnable() {

			public void run()
			{
				// backgroundJob may return early because of its own 15-second throttle, yet the
				// timestamp and flag below are still updated.
				backgroundJob(forceSync);
				// only update the timestamp while the network is still available
				boolean success =
						NetworkUtility.isNetworkConnected(ZalteriaSDK
								.getApplicationContext());
				if (success)
				{
					long now = System.currentTimeMillis();
					SettingsManager.getInstance().setLastContactSyncTimestamp(
							now);
				}
				// This line is not reached if backgroundJob throws; a flag left set then only
				// holds back normal requests until the two-minute interval has passed.
				SettingsManager.getInstance().commitBoolean(IS_CONTACT_SYNCING, false);
			}
		}, "CtxCheckingThread");
		thread.start();
	}

	/**
	 * Each call retries registration, so the observer is registered on the first call made after
	 * contacts permission is granted.
	 */
	public static ContactsSyncManager getInstance()
	{
		// register the observer if not done yet
		mInstance.subscribeContactsChangeEventIfNeeded();
		return mInstance;
	}

	/**
	 * Changes while in the background start nothing here; going to the foreground later starts a
	 * check.
	 */
	private void onChangeEventFromAndroidContacts()
	{
		if (InnerZalteriaSDK.isAppInForeground())
		{
			fireChecking(false);
		}
	}

	/**
	 * Going through forceSync adds the login check, which the observer and push paths skip.
	 */
	public void onGoForeground()
	{
		forceSync(false);
	}

	public void onGotCustomizedPushMessage()
	{
		if (InnerZalteriaSDK.isAppInForeground())
		{
			fireChecking(false);
		}
	}

	private void subscribeContactsChangeEventIfNeeded()
	{
		// Double-checked: the unlocked read avoids locking once an observer exists, and the locked
		// re-check keeps a second observer from being registered.
		if (null == mContactsChangesObserver)
		{
			synchronized (LOCK)
			{
				Context c = ZalteriaSDK.getApplicationContext();
				boolean isGranted = PermissionHelper.hasContactWRPermission(c);
				if (isGranted && null == mContactsChangesObserver)
				{
					// only do this with some prerequisite
					mContactsChangesObserver =
							new AddressBookContentObserver();
					// With notifyForDescendants false, only notifications for the exact Contacts
					// URI are received.
					c.getContentResolver().registerContentObserver(
							ContactsContract.Contacts.CONTENT_URI, false,
							mContactsChangesObserver);
				}
			}
		}
	}

	private void unSubscribeContactsChangeEvent()
	{
		synchronized (LOCK)
		{
			if (null != mContactsChangesObserver)
			{
				ZalteriaSDK
						.getApplicationContext()
						.getContentResolver()
						.unregisterContentObserver(mContactsChangesObserver);
				// Nulling the field lets a later getInstance register a new observer.
				mContactsChangesObserver = null;
			}
		}
	}

	/**
	 * The flag is passed through to fireChecking; false keeps the flag and throttle checks.
	 * Nothing happens until a user has logged in.
	 */
	public void forceSync(boolean forceSync)
	{
		boolean loggedIn =
				SettingsManager.getInstance().hasUserLoggedIn();
		if (!loggedIn)
		{
			return;
		}
		fireChecking(forceSync);
	}

	public void prepareForCompleteContactSync()
	{
		// Zero disables the 15-second throttle for the next run; the cleared flag and empty cache
		// make that run treat every contact as new, so checkAll is true.
		lastSyncTime = 0;
		SettingsManager.getInstance().commitBoolean(IS_CONTACT_SYNCING, false);
		AddressBookContactsDAO.getInstance().deleteAllAddressbookContacts();
	}

	/**
	 * Saved entries are matched by phone-number row id (phoneNumId), not contactId; for example,
	 * entry 42 whose number changed from "111" to "222" is updated, and entry 43, which is missing
	 * from the list, is removed.
	 */
	private void updateContactGroupsDataIfNeeded(
			ArrayList<ContactPhoneNumber> contacts)
	{
		if (null == contacts)
		{
			contacts = new ArrayList<ContactPhoneNumber>(0);
		}
		ContactGroupIdentifiersTable groupDao =
				ContactGroupIdentifiersTable.getInstance();
		ArrayList<SubItemInContactGroupEx> savedData =
				groupDao.getAllEntriesEx();
		// With nothing saved there is nothing to reconcile; with saved entries but no device
		// contacts, every entry is removed.
		if (0 == savedData.size())
		{
			return;
		}
		else if (0 == contacts.size())
		{
			groupDao.removeAllEntries();
			return;
		}

		HashMap<Long, ContactPhoneNumber> contactsMap =
				new HashMap<Long, ContactPhoneNumber>(contacts.size());
		for (ContactPhoneNumber contact : contacts)
		{
			contactsMap.put(Long.valueOf(contact.phoneNumId), contact);
		}

		ArrayList<SubItemInContactGroupEx> toBeRemoved =
				new ArrayList<SubItemInContactGroupEx>(16);
		ArrayList<SubItemInContactGroupEx> toBeUpdated =
				new ArrayList<SubItemInContactGroupEx>(16);
		for (SubItemInContactGroupEx item : savedData)
		{
			ContactPhoneNumber contact =
					contactsMap.get(item.getContactNumberId());
			if (null == contact)
			{
				toBeRemoved.add(item);
			}
			else
			{
				if (!TextUtils.equals(item.getNumber(), contact.phoneNumber)
						|| !TextUtils.equals(item.getName(), contact.contactName))
				{
					item.setNumber(contact.phoneNumber);
					item.setName(contact.contactName);
					toBeUpdated.add(item);
				}
				// else not in interest
			}
		}

		// The DAO is called once, and only when something changed.
		if (0 != toBeRemoved.size() || 0 != toBeUpdated.size())
		{
			groupDao.updateEntries(toBeRemoved, toBeUpdated);
		}
	}
}
