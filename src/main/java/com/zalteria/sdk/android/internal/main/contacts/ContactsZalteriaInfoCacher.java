/*
 * Caches in memory the contact ids and bare phone numbers of known connections, for fast
 * membership lookups. Lookups load both sets lazily from ZalteriaConnectionDAO on first use, gated
 * by mHasCache. Sync results can replace the sets or merge into them, and cleanCache resets them
 * so the next lookup reloads. Loads, replacements and merges swap in new set references instead of
 * changing the ones readers hold; only removeContactId and removeNumber change a set in place.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import com.zalteria.sdk.android.internal.main.contacts.NativeContactsAccessHelper.ContactPhoneNumber;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.FreephooConnection;

import java.util.HashSet;
import java.util.List;

public class ContactsZalteriaInfoCacher
{
	/**
	 * False means the next lookup reloads from the database; every load, replace or merge sets it
	 * true.
	 */
	private static volatile boolean mHasCache = false;
	private static final Object LOCK = new Object();
	private static volatile HashSet<Long> mZalteriaConnectionPeopleIds =
			new HashSet<Long>();
	private static volatile HashSet<String> mZalteriaConnectionPhoneNumbers =
			new HashSet<String>();

	public static boolean isPeopleZalteriaUser(long id)
	{
		readCacheFromDBIfNeeded();
		return mZalteriaConnectionPeopleIds != null
				&& mZalteriaConnectionPeopleIds.contains(Long.valueOf(id));
	}

	public static boolean isPhoneNumberZalteriaUser(String phoneNumber)
	{
		if (null == phoneNumber)
		{
			return false;
		}

		// Only one leading "+" is removed, so "+123" and "123" both match a stored "123".
		if (phoneNumber.startsWith("+"))
		{
			// get rid of PLUS
			phoneNumber = phoneNumber.substring(1);
		}

		readCacheFromDBIfNeeded();
		return mZalteriaConnectionPhoneNumbers != null
				&& mZalteriaConnectionPhoneNumbers.contains(phoneNumber);
	}

	private static void readCacheFromDBIfNeeded()
	{
		if (!mHasCache)
		{
			synchronized (LOCK)
			{
				// Re-checked under the lock so concurrent first lookups load the database only
				// once.
				if (!mHasCache)
				{
					doReadCacheFromDB();
				}
			}
		}
	}

	private static void doReadCacheFromDB()
	{
		ZalteriaConnectionDAO dao = ZalteriaConnectionDAO.getInstance();
		List<FreephooConnection> connections =
				dao.getAllFreephooConnections();

		HashSet<Long> contactIds = new HashSet<Long>();
		HashSet<String> numbers =
				new HashSet<String>(connections.size());
		for (FreephooConnection connection : connections)
		{
			contactIds.add(Long.valueOf(connection.contactId));
			numbers.add(connection.number);
		}

		// The sets are assigned before mHasCache, so a reader that sees true through the volatile
		// flag also sees the new sets.
		mZalteriaConnectionPeopleIds = contactIds;
		mZalteriaConnectionPhoneNumbers = numbers;
		mHasCache = true;
	}

	/**
	 * Reloads even when a cache already exists.
	 */
	public static void forceReadCacheFromDB()
	{
		synchronized (LOCK)
		{
			doReadCacheFromDB();
		}
	}

	public static void removeContactId(long contactId)
	{
		// Changes the current set in place without LOCK; a later database reload restores the id
		// if the database still holds it.
		mZalteriaConnectionPeopleIds.remove(Long.valueOf(contactId));
	}

	public static void removeNumber(String number)
	{
		mZalteriaConnectionPhoneNumbers.remove(number);
	}
	
	public static void replaceZalteriaConnectionsData(List<ContactPhoneNumber> data)
	{
		HashSet<Long> contactIds = null;
		HashSet<String> numbers = null;
		// Null or empty data installs empty sets and marks the cache loaded, so lookups return
		// false without reading the database until cleanCache.
		if (null == data || 0 == data.size())
		{
			contactIds = new HashSet<Long>(0);
			numbers = new HashSet<String>(0);
		}
		else
		{
			contactIds = new HashSet<Long>(data.size());
			numbers = new HashSet<String>(data.size());
			for (ContactPhoneNumber phoneNumber : data)
			{
				contactIds.add(phoneNumber.contactId);
				numbers.add(phoneNumber.normalizedBarePhoneNumber);
			}
		}
		
		mZalteriaConnectionPeopleIds = contactIds;
		mZalteriaConnectionPhoneNumbers = numbers;
		mHasCache = true;
	}
	
	public static void updateZalteriaConnectionsData(List<ContactPhoneNumber> data)
	{
		HashSet<Long> contactIds = null;
		HashSet<String> numbers = null;
		if (null == data || 0 == data.size())
		{
			contactIds = new HashSet<Long>(0);
			numbers = new HashSet<String>(0);
		}
		else
		{
			contactIds = new HashSet<Long>(data.size());
			numbers = new HashSet<String>(data.size());
			for (ContactPhoneNumber phoneNumber : data)
			{
				contactIds.add(phoneNumber.contactId);
				numbers.add(phoneNumber.normalizedBarePhoneNumber);
			}
		}
		
		// Merging never removes anything, e.g. ids {1, 2} merged with {2, 3} give {1, 2, 3}. It
		// also marks the cache loaded, so if nothing was loaded before, the database is not read
		// until cleanCache.
		synchronized (LOCK)
		{
			HashSet<Long> mergedIds = new HashSet<Long>(mZalteriaConnectionPeopleIds);
			mergedIds.addAll(contactIds);
			HashSet<String> mergedNumbers = new HashSet<String>(mZalteriaConnectionPhoneNumbers);
			mergedNumbers.addAll(numbers);
			mZalteriaConnectionPeopleIds = mergedIds;
			mZalteriaConnectionPhoneNumbers = mergedNumbers;
			mHasCache = true;
		}
	}
	
	/**
	 * Unlike replacing with empty data, this clears mHasCache, so the next lookup reads the
	 * database again.
	 */
	public static void cleanCache()
	{
		mZalteriaConnectionPeopleIds = new HashSet<Long>();
		mZalteriaConnectionPhoneNumbers = new HashSet<String>();
		mHasCache = false;
	}
}
