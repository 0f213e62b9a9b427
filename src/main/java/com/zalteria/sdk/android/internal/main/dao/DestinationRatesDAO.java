/*
 * Caches per-country calling rates in SQLite, matched on country ISO code, currency code and
 * active user id. updateOrInsertDestinationRates takes a currency and a list of
 * CountryCallingRate, wraps each in a CountryListItem and, inside one transaction on the database,
 * updates the matching row or inserts one when none matched. getCallingRates reads the rows for
 * one currency back into CountryCallingRate objects and turns the stored rate text into floats.
 * Values are stored as text, and null or empty inputs become an empty string through
 * validateStringValue.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.model.CountryListItem;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.model.CountryCallingRate;

import java.util.ArrayList;
import java.util.List;

public class DestinationRatesDAO {

    private static final String TAG = "DestinationRatesDAO";

    private static final boolean DBG = false;

    public static final String TABLE_DESTINATION_RATES = "destination_rates";

    private static final String FIELD_TABLE_DR_PER_COUNTRY_ID = "_id";

    private static final String FIELD_COUNTRY_ISO_ID = "countryISO";

    /**
     * Cursor positions follow the CREATE statement's column order with _id at 0, which holds
     * because getCallingRates queries with a null projection.
     */
    private static final int FIELD_COUNTRY_ISO_ID_INDEX = 1;

    private static final String FIELD_COUNTRY_CURRENCY_CODE = "currencyCode";

    private static final int FIELD_COUNTRY_CURRENCY_CODE_INDEX = 2;

    private static final String FIELD_DR_COUNTRY_RATE_TOFIXED = "rate_fixed";

    private static final int FIELD_DR_COUNTRY_RATE_TOFIXED_INDEX = 3;

    private static final String FIELD_DR_COUNTRY_RATE_TOMOBILE = "rate_mobile";

    private static final int FIELD_DR_COUNTRY_RATE_TOMOBILE_INDEX = 4;

    private static final String FIELD_DR_COUNTRY_MINUTES_TOFIXED = "minutes_fixed";

    private static final int FIELD_DR_COUNTRY_MINUTES_TOFIXED_INDEX = 5;

    private static final String FIELD_DR_COUNTRY_MINUTES_TOMOBILE = "minutes_mobile";

    private static final int FIELD_DR_COUNTRY_MINUTES_TOMOBILE_INDEX = 6;

    public static final String FIELD_USER_ID = "user_id";

    public static final int FIELD_USER_ID_INDEX = 2;

    /**
     * All data columns are VARCHAR, so rates and minutes are kept as the strings supplied and
     * parsed only on read.
     */
    private static final String SQL_CREATE_DESTINATION_RATES_TABLE = "CREATE TABLE "
            + "IF NOT EXISTS "
            + TABLE_DESTINATION_RATES
            + " ("
            + FIELD_TABLE_DR_PER_COUNTRY_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FIELD_COUNTRY_ISO_ID
            + " VARCHAR, "
            + FIELD_COUNTRY_CURRENCY_CODE
            + " VARCHAR, "
            + FIELD_DR_COUNTRY_RATE_TOFIXED
            + " VARCHAR, "
            + FIELD_DR_COUNTRY_RATE_TOMOBILE
            + " VARCHAR, "
            + FIELD_DR_COUNTRY_MINUTES_TOFIXED
            + " VARCHAR, "
            + FIELD_DR_COUNTRY_MINUTES_TOMOBILE
            + " VARCHAR, "
            + FIELD_USER_ID + " VARCHAR );";

    private static DestinationRatesDAO mInstance;

    private DestinationRatesDAO() {
    }

    public static String createDestinationRatesTable() {
        return SQL_CREATE_DESTINATION_RATES_TABLE;
    }

    /**
     * Adds user_id as an INTEGER column and stamps all existing rows with userId only when the
     * ALTER succeeds; if it throws, the update is skipped.
     */
    public static void addUserId(final SQLiteDatabase db, final long userId) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_DESTINATION_RATES + " ADD " + FIELD_USER_ID
                    + " INTEGER");
            ContentValues cv = new ContentValues();
            cv.put(FIELD_USER_ID, userId);
            db.update(TABLE_DESTINATION_RATES, cv, null, null);
        } catch (SQLiteException e) {
            // column already exists
        }
    }

    /**
     * Maps null and "" to ""; any other string, including " ", passes through unchanged. This
     * keeps NULL out of the stored columns and lets the update selection find rows that were
     * written with missing values.
     */
    private String validateStringValue(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    public static DestinationRatesDAO getInstance() {
        if (mInstance == null) {
            synchronized (DestinationRatesDAO.class) {
                if (mInstance == null) {
                    mInstance = new DestinationRatesDAO();
                }
            }
        }
        return mInstance;
    }

    /**
     * This method returns the calling rates per country for the given currency code
     *
     * @return {@link ArrayList}
     */
    public ArrayList<CountryCallingRate> getCallingRates(String currencyCode) {
        ArrayList<CountryCallingRate> tempCountryNames = new ArrayList<>();
        Cursor cursor = null;
        long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return tempCountryNames;
        }
        // A null currency returns an empty list, but an empty string is still queried and matches
        // rows stored with no currency.
        if (currencyCode == null) {
            return tempCountryNames;
        }
        try {
            String selection = FIELD_COUNTRY_CURRENCY_CODE + "=? AND " + FIELD_USER_ID + " = ?";
            String[] selectionArgs = new String[] { currencyCode, String.valueOf(currentUserId) };
            ZKSDKDataManager sdkManager = ZKSDKDataManager.getInstance();
            cursor = sdkManager.query(TABLE_DESTINATION_RATES, null, selection, selectionArgs,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // moveToFirst followed by isAfterLast and moveToNext visits each row once, giving
                // one CountryCallingRate per row.
                cursor.moveToFirst();
                String currCode;
                String rateFixed;
                String rateMobile;

                while (!cursor.isAfterLast()) {
                    currCode = cursor.getString(FIELD_COUNTRY_ISO_ID_INDEX);
                    rateFixed = cursor.getString(FIELD_DR_COUNTRY_RATE_TOFIXED_INDEX);
                    rateMobile = cursor.getString(FIELD_DR_COUNTRY_RATE_TOMOBILE_INDEX);
                    CountryCallingRate rate = new CountryCallingRate();
                    // The value passed here comes from the countryISO column; the minutes columns
                    // are never read.
                    rate.setCountryCode(currCode);
                    // Parses the stored text, for example "0.05" gives 0.05f. A value stored as ""
                    // is left unset on the rate; the finally block
                    // still closes the cursor.
                    if (!TextUtils.isEmpty(rateFixed)) {
                        rate.setRateLandline(Float.valueOf(rateFixed));
                    }
                    if (!TextUtils.isEmpty(rateMobile)) {
                        rate.setRateMobile(Float.valueOf(rateMobile));
                    }
                    tempCountryNames.add(rate);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tempCountryNames;
    }

    /**
     * Inserts one row for the active user. A SQLiteConstraintException from the insert is
     * swallowed, and nothing is returned, so the caller cannot tell whether a row was added.
     */
    public void insertCountryRatingRow(CountryListItem rowItem) {
        Long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return;
        }
        ContentValues values = new ContentValues();

        String countryISO = rowItem.getCountryIso();

        String currencyCode = rowItem.getCurrencyCode();
        String rateFixed = rowItem.getRateFixed();
        String rateMoile = rowItem.getRateMobile();
        String minutesFixed = rowItem.getMinutesFixed();
        String minutesMoile = rowItem.getMinutesMobile();

        values.put(FIELD_COUNTRY_ISO_ID, validateStringValue(countryISO));
        values.put(FIELD_COUNTRY_CURRENCY_CODE, validateStringValue(currencyCode));
        values.put(FIELD_DR_COUNTRY_RATE_TOFIXED, validateStringValue(rateFixed));
        values.put(FIELD_DR_COUNTRY_RATE_TOMOBILE, validateStringValue(rateMoile));
        values.put(FIELD_DR_COUNTRY_MINUTES_TOFIXED, validateStringValue(minutesFixed));
        values.put(FIELD_DR_COUNTRY_MINUTES_TOMOBILE, validateStringValue(minutesMoile));
        values.put(FIELD_USER_ID, currentUserId);

        try {
            ZKSDKDataManager sdkManager = ZKSDKDataManager.getInstance();
            sdkManager.insert(TABLE_DESTINATION_RATES, null, values);
        } catch (SQLiteConstraintException e) {
            // row already exists
        }
    }

    /**
     * Updates the row whose ISO code, currency code and user id all match, rewriting the six data
     * columns but not user_id. Returns the changed row count, 0 when nothing matched, or -1 with
     * no active user. For example, an item with a null ISO code and currency USD matches a row
     * stored with ISO "" and currency "USD".
     */
    public int updateCountryRatingRow(CountryListItem rowItem) {
        long currentUserId = UserDao.getInstance().getActiveUserId();
        if (currentUserId == -1) {
            return -1;
        }
        ContentValues values = new ContentValues();

        String countryISO = rowItem.getCountryIso();
        String currencyCode = rowItem.getCurrencyCode();
        String rateFixed = rowItem.getRateFixed();
        String rateMoile = rowItem.getRateMobile();
        String minutesFixed = rowItem.getMinutesFixed();
        String minutesMoile = rowItem.getMinutesMobile();

        values.put(FIELD_COUNTRY_ISO_ID, validateStringValue(countryISO));
        values.put(FIELD_COUNTRY_CURRENCY_CODE, validateStringValue(currencyCode));
        values.put(FIELD_DR_COUNTRY_RATE_TOFIXED, validateStringValue(rateFixed));
        values.put(FIELD_DR_COUNTRY_RATE_TOMOBILE, validateStringValue(rateMoile));
        values.put(FIELD_DR_COUNTRY_MINUTES_TOFIXED, validateStringValue(minutesFixed));
        values.put(FIELD_DR_COUNTRY_MINUTES_TOMOBILE, validateStringValue(minutesMoile));

        String selection = FIELD_COUNTRY_ISO_ID + "=? AND " + FIELD_COUNTRY_CURRENCY_CODE
                + "=? AND " + FIELD_USER_ID + " = ?";
        String[] selectionArgs = { validateStringValue(countryISO),
                validateStringValue(currencyCode), String.valueOf(currentUserId) };
        ZKSDKDataManager sdkManager = ZKSDKDataManager.getInstance();
        return sdkManager.update(TABLE_DESTINATION_RATES, values, selection,
                selectionArgs);
    }

    /**
     * Returns the number of rates handled, or 0 for an empty currency, a null or empty list, no
     * active user or any exception. For example, three rates of which two already have rows give 2
     * updates and 1 insert, so the result is 3.
     */
    public int updateOrInsertDestinationRates(String currencyCode, List<CountryCallingRate> rates) {
        if (TextUtils.isEmpty(currencyCode)) {
            return 0;
        }
        if (rates == null || rates.size() == 0) {
            return 0;
        }

        int rowUpdated = 0;
        int rowInserted = 0;
        boolean isError = false;

        if (UserDao.getInstance().getActiveUserId() == -1) {
            return 0;
        }
        SQLiteDatabase db = ZKSDKDataManager.getInstance().getDatabase();
        // The updates and inserts run between beginTransaction and endTransaction; if
        // setTransactionSuccessful is not reached, endTransaction rolls back the transaction.
        db.beginTransaction();
        try {
            for (CountryCallingRate rate : rates) {
                final CountryListItem rowItem = new CountryListItem(currencyCode, rate);
                int rowsChanged = updateCountryRatingRow(rowItem);
                // An update count of 0 means no row with this ISO, currency and user exists yet,
                // so one is inserted. rowInserted counts each attempt, even when the insert's
                // constraint error is swallowed.
                if (rowsChanged > 0) {
                    rowUpdated++;
                } else {
                    insertCountryRatingRow(rowItem);
                    rowInserted++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            isError = true;
        } finally {
            db.endTransaction();
        }
        // On error the counts gathered before the failure are dropped and 0 is returned, the same
        // value as for rejected input.
        if (isError) {
            return 0;
        }

        return rowUpdated + rowInserted;
    }
}
