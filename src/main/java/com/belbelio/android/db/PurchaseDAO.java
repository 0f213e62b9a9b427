/*
 * Stores in-app purchase records in one SQLite table and maps its rows to PurchaseItem or
 * PurchaseExtended objects. A purchase starts as a pending row from an init method, with no token
 * and both flags 0. insertUnSuccessfulPurchasedProducts later writes the token, data and signature
 * into that row by id, updateVerifiedAndConsumedStatusOfAProduct changes its flags by token, and a
 * delete method removes it. Lookups split on the token: getPurchaseItem(productId, screenType)
 * searches rows without one, and the list queries search rows with one. Screen type is stored as
 * its PurchaseScreenType ordinal, so both the enum order and the table's column order govern how
 * rows are read.
 */
package com.belbelio.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.belbelio.android.util.iab.PurchaseExtended;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PurchaseDAO {

	private static final String FIELD_ID = BaseColumns._ID;
	private static final String FIELD_PURCHASE_DATA = "purchaseData";
	private static final String FIELD_PURCHASE_TOKEN = "purchaseToken";
	private static final String FIELD_TRANSACTION_ORDER_ID = "order_id";
	private static final String FIELD_TRANSACTION_PRODUCT_ID = "product_id";
	private static final String FIELD_TRANSACTION_PROFILE_NAME = "profile_name";
	private static final String FIELD_TRANSACTION_PROFILE_NUMBER = "profile_number";
	private static final String FIELD_TRANSACTION_COUNTRY_CODE = "country_code";
	private static final String FIELD_TRANSACTION_CITY_ID = "city_id";
	private static final String FIELD_TRANSACTION_DURATION_ID = "duration_id";
	private static final String FIELD_TRANSACTION_PURCHASE_TIME = "purchase_time";
	private static final String FIELD_TRANSACTION_CONSUMED_FLAG = "consumed";
	private static final String FIELD_TRANSACTION_VERIFIED_FLAG = "verified";
	private static final String FIELD_TRANSACTION_PURCHASE_STATE = "purchase_state";
	private static final String FIELD_TRANSACTION_SIGNATURE = "transactionSignature";
	private static final String FIELD_TRANSACTION_PURCHASE_SCREEN_TYPE = "purchase_screen_type";

	public static final String TABLE_INAPP_PURCHASE_RPODUCTS = "inapp_purchase_details";
	/**
	 * Column order here is the order SELECT * returns, and getPurchaseItemFromCursor and the
	 * screen-type reads use positions 0 to 15 from it; adding a column anywhere but the end would
	 * shift those positions. IF NOT EXISTS leaves an existing table untouched, so edits here do
	 * not reach databases that are already installed.
	 */
	public static final String QUERY_INAPP_PURCHASE_PRODUCTS_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_INAPP_PURCHASE_RPODUCTS + " ( " + FIELD_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_PURCHASE_TOKEN + " VARCHAR, " + FIELD_PURCHASE_DATA + " VARCHAR, "
			+ FIELD_TRANSACTION_SIGNATURE + " VARCHAR, " + FIELD_TRANSACTION_CONSUMED_FLAG + " INTEGER, " + FIELD_TRANSACTION_VERIFIED_FLAG
			+ " INTEGER, " + FIELD_TRANSACTION_PRODUCT_ID + " VARCHAR, " + FIELD_TRANSACTION_PROFILE_NAME + " VARCHAR, "
			+ FIELD_TRANSACTION_COUNTRY_CODE + " VARCHAR, " + FIELD_TRANSACTION_CITY_ID + " VARCHAR, " + FIELD_TRANSACTION_DURATION_ID + " VARCHAR, "
			+ FIELD_TRANSACTION_PROFILE_NUMBER + " VARCHAR, " + FIELD_TRANSACTION_ORDER_ID + " VARCHAR, " + FIELD_TRANSACTION_PURCHASE_TIME
			+ " VARCHAR, " + FIELD_TRANSACTION_PURCHASE_SCREEN_TYPE + " INTEGER, " + FIELD_TRANSACTION_PURCHASE_STATE + " INTEGER" + " );";

	private static PurchaseDAO mInstance = null;

	private PurchaseDAO() {
		// nothing
	}

	public static PurchaseDAO getInstance() {
		if (mInstance == null) {
			mInstance = new PurchaseDAO();
		}

		return mInstance;
	}

	/**
	 * Swallows any exception from close so that cleanup never masks the caller's result.
	 */
	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				// ignored
			}
		}
	}

	/**
	 * Returns true when one or more rows were removed; every row carrying that token is deleted at
	 * once.
	 */
	public boolean deleteConsumedProductInformation(String purchaseToken, String productId) {
		int deleteResult = 0;

		// Deletes only by the purchase token; the product id is not used
		deleteResult = VocaDatabase.getInstance().delete(TABLE_INAPP_PURCHASE_RPODUCTS, FIELD_PURCHASE_TOKEN + "=?", new String[] { purchaseToken });

		return (deleteResult > 0);
	}

	/**
	 * Removes the row with that _id, for example an id returned by initPurchaseFlow; returns true
	 * when such a row existed.
	 */
	public boolean deletePurchase(long id) {
		int deletedRow = VocaDatabase.getInstance().delete(TABLE_INAPP_PURCHASE_RPODUCTS, FIELD_ID + "=?", new String[] { String.valueOf(id) });
		return deletedRow > 0;
	}

	public ArrayList<PurchaseItem> getAllPurchaseItems() {
		ArrayList<PurchaseItem> purchaseItems = new ArrayList<PurchaseItem>();
		Cursor purchaseDetailsCursor = null;
		// Rows with a NULL token, which are the pending rows from initPurchaseFlow, are left out.
		String whereStatement = FIELD_PURCHASE_TOKEN + " IS NOT NULL AND " + FIELD_PURCHASE_TOKEN + " != ?";
		String[] selectionArgs = { "''" };

		purchaseDetailsCursor = VocaDatabase.getInstance().query(TABLE_INAPP_PURCHASE_RPODUCTS, null, whereStatement, selectionArgs, null, null, null);

		if (purchaseDetailsCursor != null && purchaseDetailsCursor.getCount() > 0) {
			purchaseDetailsCursor.moveToFirst();
			// Each cursor position is visited by index, so every row is mapped once, in query
			// order.
			for (int i = 0; i < purchaseDetailsCursor.getCount(); i++) {
				purchaseDetailsCursor.moveToPosition(i);

				PurchaseItem tmpPurchaseItem = this.getPurchaseItemFromCursor(purchaseDetailsCursor);
				purchaseItems.add(tmpPurchaseItem);
			}
		}

		closeCursor(purchaseDetailsCursor);

		return purchaseItems;
	}

	/**
	 * Reads columns by position, which relies on the null projection returning every column in
	 * CREATE order: 0 is _id, 1 to 3 are token, data and signature, 4 and 5 are the flags, 6 to 13
	 * run from product id to purchase time, 14 is screen type and 15 is state.
	 */
	private PurchaseItem getPurchaseItemFromCursor(Cursor cur) {
		PurchaseItem tmpPurchaseItem = new PurchaseItem();
		tmpPurchaseItem.setId(cur.getInt(0));
		tmpPurchaseItem.setPurchaseToken(cur.getString(1));
		tmpPurchaseItem.setPurchaseData(cur.getString(2));
		tmpPurchaseItem.setPurchaseSignature(cur.getString(3));
		int consumedFlag = cur.getInt(4);
		int verifiedFlag = cur.getInt(5);
		// Only a stored 1 reads as true; any other value gives false.
		tmpPurchaseItem.setConsumed((consumedFlag == 1));
		tmpPurchaseItem.setVerified((verifiedFlag == 1));
		tmpPurchaseItem.setProductId(cur.getString(6));
		tmpPurchaseItem.setProfileName(cur.getString(7));
		tmpPurchaseItem.setCountryCode(cur.getString(8));
		tmpPurchaseItem.setCityId(cur.getString(9));
		tmpPurchaseItem.setDurationId(cur.getString(10));
		tmpPurchaseItem.setProfileNumber(cur.getString(11));
		tmpPurchaseItem.setOrderId(cur.getString(12));
		tmpPurchaseItem.setPurchaseTime(cur.getString(13));

		int screen = cur.getInt(14);
		int purchase_state = cur.getInt(15);
		// The stored integer indexes PurchaseScreenType.values(), so 1 gives NEW_PROFILE; a value
		// outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		tmpPurchaseItem.setPurchaseScreenType(PurchaseScreenType.values()[screen]);
		tmpPurchaseItem.setPurchaseState(purchase_state);

		return tmpPurchaseItem;
	}

	public PurchaseItem getPurchaseItem(String productId, PurchaseScreenType screenType) {
		PurchaseItem tmpPurchaseItem = null;
		Cursor purchaseDetailsCursor = null;

		// Only pending rows match, because the token must be NULL; once
		// insertUnSuccessfulPurchasedProducts has written a token, this lookup no longer finds
		// that row.
		String querySelection = FIELD_TRANSACTION_PRODUCT_ID + " = ? AND " + FIELD_PURCHASE_TOKEN + " IS NULL AND " + FIELD_TRANSACTION_PURCHASE_SCREEN_TYPE + " = ?";
		// The ordinal is bound as text, e.g. RENEW_PROFILE as "2"; SQLite applies the column's
		// INTEGER affinity before comparing.
		String[] selectionArgs = { productId, "" + screenType.ordinal() };

		purchaseDetailsCursor = VocaDatabase.getInstance().query(TABLE_INAPP_PURCHASE_RPODUCTS, null, querySelection, selectionArgs, null, null, null);

		// When several pending rows match, only the first in cursor order is returned; when none
		// match, the result is null.
		if (purchaseDetailsCursor != null && purchaseDetailsCursor.getCount() > 0) {
			purchaseDetailsCursor.moveToFirst();
			tmpPurchaseItem = this.getPurchaseItemFromCursor(purchaseDetailsCursor);
		}

		closeCursor(purchaseDetailsCursor);

		return tmpPurchaseItem;
	}

	//Get any specific type of topups
	public ArrayList<PurchaseItem> getPurchaseItems(PurchaseScreenType screenType) {
		ArrayList<PurchaseItem> purchaseItems = new ArrayList<PurchaseItem>();
		Cursor purchaseDetailsCursor = null;

		// Uses the same token filter as getAllPurchaseItems, narrowed to one screen type's
		// ordinal.
		String whereStatement = FIELD_PURCHASE_TOKEN + " IS NOT NULL AND " + FIELD_PURCHASE_TOKEN + " != ? AND " + FIELD_TRANSACTION_PURCHASE_SCREEN_TYPE
				+ " = ?";
		String[] selectionArgs = { "''", String.valueOf(screenType.ordinal()) };

		purchaseDetailsCursor = VocaDatabase.getInstance().query(TABLE_INAPP_PURCHASE_RPODUCTS, null, whereStatement, selectionArgs, null, null, null);

		if (purchaseDetailsCursor != null && purchaseDetailsCursor.getCount() > 0) {
			purchaseDetailsCursor.moveToFirst();
			for (int i = 0; i < purchaseDetailsCursor.getCount(); i++) {
				purchaseDetailsCursor.moveToPosition(i);

				PurchaseItem tmpPurchaseItem = this.getPurchaseItemFromCursor(purchaseDetailsCursor);
				purchaseItems.add(tmpPurchaseItem);
			}
		}

		closeCursor(purchaseDetailsCursor);

		return purchaseItems;
	}

	public PurchaseItem getPurchaseItem(long id) {
		PurchaseItem tmpPurchaseItem = null;
		Cursor purchaseDetailsCursor = null;

		String querySelection = FIELD_ID + " = ?";
		String[] selectionArgs = { String.valueOf(id) };

		purchaseDetailsCursor = VocaDatabase.getInstance().query(TABLE_INAPP_PURCHASE_RPODUCTS, null, querySelection, selectionArgs, null, null, null);

		// _id is unique, so at most one row matches; an unknown id returns null.
		if (purchaseDetailsCursor != null && purchaseDetailsCursor.getCount() > 0) {
			purchaseDetailsCursor.moveToFirst();
			tmpPurchaseItem = this.getPurchaseItemFromCursor(purchaseDetailsCursor);
		}

		closeCursor(purchaseDetailsCursor);

		return tmpPurchaseItem;
	}

	/**
	 * Returns the stored purchase for the given purchase token
	 * @param purchaseToken
	 * @return the purchase, or null if none is stored
	 */
	public PurchaseExtended getUnconsumedSuccessfulPurchasedProduct(String purchaseToken) {
		Cursor cursor = null;
		PurchaseExtended pdp = null;
		// Any row with that token is read, whatever its consumed flag; when there are several,
		// only the first is used.
		String query = "SELECT * FROM " + TABLE_INAPP_PURCHASE_RPODUCTS + " WHERE " + FIELD_PURCHASE_TOKEN + " = ?";
		cursor = VocaDatabase.getInstance().rawQuery(query, new String[] { purchaseToken });
		String purchaseData = null;
		String purchaseSignature = null;
		boolean consumed = false;
		boolean verified = false;
		if (null != cursor && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Columns are looked up by name here, but screen type still comes from fixed position
			// 14, as in getPurchaseItemFromCursor.
			purchaseData = cursor.getString(cursor.getColumnIndex(FIELD_PURCHASE_DATA));
			purchaseSignature = cursor.getString(cursor.getColumnIndex(FIELD_TRANSACTION_SIGNATURE));
			int isConsumed = cursor.getInt(cursor.getColumnIndex(FIELD_TRANSACTION_CONSUMED_FLAG));
			int isVerified = cursor.getInt(cursor.getColumnIndex(FIELD_TRANSACTION_VERIFIED_FLAG));
			consumed = (isConsumed == 1);
			verified = (isVerified == 1);

			int ordinal = cursor.getInt(14);
			PurchaseScreenType screenType = PurchaseScreenType.values()[ordinal];

			// If PurchaseExtended rejects the stored data with JSONException, the trace is printed
			// and null is returned, the same result as when no row matches.
			try {
				pdp = new PurchaseExtended(purchaseData, purchaseSignature, consumed, verified);
				pdp.setScreen(screenType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (null != cursor)
			cursor.close();

		return pdp;
	}

	/**
	 * Returns the stored purchase item for the given purchase token, or null if none is stored
	 */
	public PurchaseItem getUnconsumedPurchaseItem(String purchaseToken) {
		PurchaseItem purchaseItem = null;
		Cursor cursor = null;
		String query = "SELECT * FROM " + TABLE_INAPP_PURCHASE_RPODUCTS + " WHERE " + FIELD_PURCHASE_TOKEN + " = ?";
		cursor = VocaDatabase.getInstance().rawQuery(query, new String[] { purchaseToken });
		if (null != cursor && cursor.getCount() > 0) {
			cursor.moveToFirst();

			purchaseItem = getPurchaseItemFromCursor(cursor);
		}
		if (null != cursor)
			cursor.close();

		return purchaseItem;
	}

	/**
	 * Returns all stored purchases
	 */
	public List<PurchaseExtended> getUnconsumedSuccessfulPurchasedProducts() {
		Cursor cursor = null;
		List<PurchaseExtended> __successfulPurchases = new ArrayList<PurchaseExtended>();

		// There is no where clause, so pending rows without a token or data are included alongside
		// completed ones, whatever their consumed flag.
		cursor = VocaDatabase.getInstance().query(TABLE_INAPP_PURCHASE_RPODUCTS, null, null, null, null, null, null);

		if (null != cursor && cursor.getCount() > 0) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				String purchaseData = cursor.getString(cursor.getColumnIndex(FIELD_PURCHASE_DATA));
				String purchaseSignature = cursor.getString(cursor.getColumnIndex(FIELD_TRANSACTION_SIGNATURE));
				int isConsumed = cursor.getInt(cursor.getColumnIndex(FIELD_TRANSACTION_CONSUMED_FLAG));
				int isVerified = cursor.getInt(cursor.getColumnIndex(FIELD_TRANSACTION_VERIFIED_FLAG));
				boolean consumed = (isConsumed == 1);
				boolean verified = (isVerified == 1);

				int ordinal = cursor.getInt(14);
				PurchaseScreenType screenType = PurchaseScreenType.values()[ordinal];

				PurchaseExtended pdp;
				// A row whose data throws JSONException is skipped, and the loop moves on to the
				// next row.
				try {
					pdp = new PurchaseExtended(purchaseData, purchaseSignature, consumed, verified);
					pdp.setScreen(screenType);
					__successfulPurchases.add(pdp);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				cursor.moveToNext();
			}
		}

		if (null != cursor)
			cursor.close();

		return __successfulPurchases;
	}

	public int updateVerifiedAndConsumedStatusOfAProduct(String purchaseToken, boolean isConsumed, boolean isVerified) {
		ContentValues cv = new ContentValues();
		cv.put(FIELD_TRANSACTION_CONSUMED_FLAG, isConsumed ? 1 : 0);
		cv.put(FIELD_TRANSACTION_VERIFIED_FLAG, isVerified ? 1 : 0);
		String whereStatement = FIELD_PURCHASE_TOKEN + "=?";

		// A null or empty token is bound as the empty string, so it matches only rows whose token
		// is exactly empty, never NULL ones; returns the number of rows changed.
		return VocaDatabase.getInstance().update(TABLE_INAPP_PURCHASE_RPODUCTS, cv, whereStatement, new String[] { validateStringValue(purchaseToken) });
	}

	private String validateStringValue(String input) {

		if (TextUtils.isEmpty(input)) {
			return "";
		}

		return input;
	}

	/**
	 * Stores a pending new profile purchase
	 * @param productId
	 * @param profileName
	 * @param countryCode
	 * @param cityId
	 * @param durationId
	 * @return row id of the stored purchase
	 */
	public long initNewProfilePurchase(String productId, String profileName, String countryCode, String cityId, String durationId) {
		return this.initPurchaseFlow(PurchaseScreenType.NEW_PROFILE.ordinal(), productId, profileName, countryCode, cityId, durationId, null);
	}

	public long initRenewProfilePurchase(String productId, String profileName, String countryCode, String cityId, String durationId, String profileNumber) {
		return this.initPurchaseFlow(PurchaseScreenType.RENEW_PROFILE.ordinal(), productId, profileName, countryCode, cityId, durationId, profileNumber);
	}

	public long initTopUpPurchase(String productId) {
		// Top-ups carry only the product id; the profile fields stay NULL.
		return this.initPurchaseFlow(PurchaseScreenType.TOP_UP.ordinal(), productId, null, null, null, null, null);
	}

	/**
	 * Inserts a pending row: both flags and the purchase state start at 0, and the token, data and
	 * signature columns are left out, so they are NULL. screenType must be a PurchaseScreenType
	 * ordinal, because readers index values() with it.
	 */
	public long initPurchaseFlow(int screenType, String productId, String profileName, String countryCode, String cityId, String durationId, String profileNumber) {
		ContentValues cv = new ContentValues();
		cv.put(FIELD_TRANSACTION_CONSUMED_FLAG, 0);
		cv.put(FIELD_TRANSACTION_VERIFIED_FLAG, 0);
		cv.put(FIELD_TRANSACTION_PURCHASE_STATE, 0);
		cv.put(FIELD_TRANSACTION_PURCHASE_SCREEN_TYPE, screenType);
		cv.put(FIELD_TRANSACTION_PRODUCT_ID, productId);
		cv.put(FIELD_TRANSACTION_PROFILE_NAME, profileName);
		cv.put(FIELD_TRANSACTION_COUNTRY_CODE, countryCode);
		cv.put(FIELD_TRANSACTION_CITY_ID, cityId);
		cv.put(FIELD_TRANSACTION_DURATION_ID, durationId);
		cv.put(FIELD_TRANSACTION_PROFILE_NUMBER, profileNumber);

		return VocaDatabase.getInstance().insert(TABLE_INAPP_PURCHASE_RPODUCTS, null, cv);
	}

	/**
	 * Despite the name, this updates the existing row with that id rather than inserting, giving
	 * it the token, data, signature and flags. The count of updated rows is discarded, so an
	 * unknown id passes silently.
	 */
	public void insertUnSuccessfulPurchasedProducts(long id, String purchaseToken, String purchaseData, String purchaseSignature, boolean isConsumed,
			boolean isVerified) {
		String whereClause = FIELD_ID + " = ?";
		String[] whereArgs = new String[] { String.valueOf(id) };
		ContentValues cv;
		cv = new ContentValues();
		cv.put(FIELD_PURCHASE_TOKEN, purchaseToken);
		cv.put(FIELD_PURCHASE_DATA, purchaseData);
		cv.put(FIELD_TRANSACTION_SIGNATURE, purchaseSignature);
		cv.put(FIELD_TRANSACTION_CONSUMED_FLAG, isConsumed ? 1 : 0);
		cv.put(FIELD_TRANSACTION_VERIFIED_FLAG, isVerified ? 1 : 0);

		VocaDatabase.getInstance().update(TABLE_INAPP_PURCHASE_RPODUCTS, cv, whereClause, whereArgs);
	}
}
