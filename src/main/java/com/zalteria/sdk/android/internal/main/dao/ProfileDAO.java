/*
 * Stores and reads profile rows in the SQLite table Profile. Every query, update and delete is
 * limited to the user id from UserDao.getActiveUserId, and all of them go through
 * ZKSDKDataManager. One shared instance comes from getInstance, and static helpers supply the
 * create statement and add the email and user_id columns to an older table. readProfileFromCursor
 * turns a row into a ZKProfileImpl by reading columns at fixed positions. The isActive flag is set
 * by two paths: setActiveProfile marks one profile and clears the rest, and setSimProfileAsActive
 * runs after a SIM profile is inserted and after each delete.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKProfile;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.internal.profile.ZKProfileImpl;

import java.util.ArrayList;

public class ProfileDAO {

    private static final String TAG = "[PROFILE] -" + ProfileDAO.class.getSimpleName();

    /**
     * Created lazily by getInstance; because the constructor is private, getInstance is the only
     * way to obtain an instance.
     */
    private static ProfileDAO mInstance = null;

    public static final String TABLE_PROFILE_DAO = "Profile";
    private static final boolean DBG = false;

    /**
     * Column names of the Profile table; only FIELD_EMAIL and FIELD_USER_ID are visible outside
     * this class.
     */
    public static final String FIELD_EMAIL = "email";
    private static final String FIELD_PROFILE_PK_ID = "_id";
    private static final String FIELD_PROFILE_ID = "id";
    private static final String FIELD_PROFILE_NAME = "profileName";
    private static final String FIELD_PROFILE_ISACTIVE = "isActive";
    private static final String FIELD_PROFILE_EXPIRY_DATE = "expiryDate";
    private static final String FIELD_PROFILE_ACTIVATION_DATE = "activationDate";
    private static final String FIELD_PROFILE_CALL_BADGE_COUNT = "callBadgeCount";
    private static final String FIELD_PROFILE_MUTE_NOTIFICATION = "muteNotifications";
    private static final String FIELD_PROFILE_IS_SIM_PROFILE = "isSIMProfile";
    private static final String FIELD_PROFILE_IM_BADGE_COUNT = "imBadgeCount";
    private static final String FIELD_PROFILE_VOICE_MAIL_BADGE_COUNT = "voicemailBadgeCount";
    private static final String FIELD_PROFILE_SMS_BADGE_COUNT = "smsBadgeCount";
    private static final String FIELD_PROFILE_PHONE_NUMBER = "phoneNumber";
    private static final String FIELD_PROFILE_PROFILE_IMAGE_SERVER_PATH = "profileImageServerPath";
    private static final String FIELD_PROFILE_IS_PROFILE_IMAGE_DOWNLOADED = "isProfileImageDownloaded";
    private static final String FIELD_PROFILE_IMAGE_LOCAL_PATH = "profileImageLocalPath";
    private static final String FIELD_PROFILE_IS_SYNCED_WITH_SERVER = "isSyncedWithServer";
    private static final String FIELD_PROFILE_PROFILE_STATE = "profile_state";
    private static final String FIELD_PROFILE_STATUS = "profile_status";
    private static final String FIELD_PROFILE_IS_FREE = "is_free_vn";
    public static final String FIELD_USER_ID = "user_id";
    private static final String FIELD_PROFILE_COUNTRY = "country";
    private static final String FIELD_PROFILE_CITY = "city";
    private static final String FIELD_PROFILE_STATE = "state";
    private static final String FIELD_PROFILE_VOICE_MAIL_SETTINGS = "voiceMailSettings";
    private static final String FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH = "voiceMailLocalPath";

    /**
     * Zero-based positions of columns in a row queried with a null projection, which returns
     * columns in the order of the create statement below. Adding a column anywhere but the end of
     * that statement shifts every later index here.
     */
    private static final int FIELD_PROFILE_PK_ID_INDEX = 0;
    private static final int FIELD_PROFILE_ID_INDEX = 1;
    private static final int FIELD_PROFILE_NAME_INDEX = FIELD_PROFILE_ID_INDEX + 1;
    private static final int FIELD_PROFILE_ISACTIVE_INDEX = FIELD_PROFILE_NAME_INDEX + 1;
    private static final int FIELD_PROFILE_EXPIRY_DATE_INDEX = FIELD_PROFILE_ISACTIVE_INDEX + 1;
    /**
     * The + 5 skips expiryDate, activationDate, callBadgeCount and muteNotifications (positions 4
     * to 7), so isSIMProfile is 3 + 5 = 8.
     */
    private static final int FIELD_PROFILE_IS_SIM_PROFILE_INDEX = FIELD_PROFILE_ISACTIVE_INDEX + 5;
    /**
     * The + 4 skips the three badge-count columns at 9 to 11, so phoneNumber is 12.
     */
    private static final int FIELD_PROFILE_PHONE_NUMBER_INDEX = FIELD_PROFILE_IS_SIM_PROFILE_INDEX + 4;
    /**
     * The + 4 skips profileImageServerPath, isSyncedWithServer and isProfileImageDownloaded, so
     * profileImageLocalPath is 16.
     */
    private static final int FIELD_PROFILE_IMAGE_LOCAL_PATH_INDEX = FIELD_PROFILE_PHONE_NUMBER_INDEX + 4;
    /**
     * The + 2 skips profile_state at 17, so profile_status is 18; country, city and state then
     * follow at 19, 20 and 21.
     */
    private static final int FIELD_PROFILE_STATUS_INDEX = FIELD_PROFILE_IMAGE_LOCAL_PATH_INDEX + 2;
    private static final int FIELD_PROFILE_COUNTRY_INDEX = FIELD_PROFILE_STATUS_INDEX + 1;
    private static final int FIELD_PROFILE_CITY_INDEX = FIELD_PROFILE_COUNTRY_INDEX + 1;
    private static final int FIELD_PROFILE_STATE_INDEX = FIELD_PROFILE_CITY_INDEX + 1;
    /**
     * The + 2 skips is_free_vn at 22, so voiceMailSettings is 23 and voiceMailLocalPath is 24.
     */
    private static final int FIELD_PROFILE_VOICE_MAIL_SETTINGS_INDEX = FIELD_PROFILE_STATE_INDEX + 2;
    private static final int FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH_INDEX = FIELD_PROFILE_STATE_INDEX + 3;
    /**
     * user_id at 25 and email at 26 match the create statement, where user_id comes before email
     * as the last two columns.
     */
    public static final int FIELD_USER_ID_INDEX = FIELD_PROFILE_STATE_INDEX + 4;
    public static final int FIELD_EMAIL_INDEX = FIELD_PROFILE_STATE_INDEX + 5;

    /**
     * Because of IF NOT EXISTS, running this against an existing table changes nothing, so a table
     * created before the email and user_id columns existed gets them only through addEmail and
     * addUserId.
     */
    private static final String SQL_CREATE_PROFILE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PROFILE_DAO + " ( "
            + FIELD_PROFILE_PK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
            + ", "+FIELD_PROFILE_ID+" TEXT"
            + ", "+FIELD_PROFILE_NAME+" TEXT"
            + ", "+FIELD_PROFILE_ISACTIVE+" INTEGER"
            + ", "+FIELD_PROFILE_EXPIRY_DATE+" TEXT"
            + ", "+FIELD_PROFILE_ACTIVATION_DATE+" TEXT"
            + ", "+FIELD_PROFILE_CALL_BADGE_COUNT+" INTEGER"
            + ", "+FIELD_PROFILE_MUTE_NOTIFICATION+" INTEGER"
            + ", "+FIELD_PROFILE_IS_SIM_PROFILE+" INTEGER"
            + ", "+FIELD_PROFILE_IM_BADGE_COUNT+" INTEGER"
            + ", "+FIELD_PROFILE_VOICE_MAIL_BADGE_COUNT+" INTEGER"
            + ", "+FIELD_PROFILE_SMS_BADGE_COUNT+" INTEGER"
            + ", "+FIELD_PROFILE_PHONE_NUMBER+" TEXT"
            + ", "+FIELD_PROFILE_PROFILE_IMAGE_SERVER_PATH+" TEXT"
            + ", "+FIELD_PROFILE_IS_SYNCED_WITH_SERVER+" INTEGER"
            + ", "+FIELD_PROFILE_IS_PROFILE_IMAGE_DOWNLOADED+" INTEGER"
            + ", "+FIELD_PROFILE_IMAGE_LOCAL_PATH+" TEXT"
            + ", "+FIELD_PROFILE_PROFILE_STATE+" INTEGER"
            + ", "+FIELD_PROFILE_STATUS+" INTEGER"
            + ", "+FIELD_PROFILE_COUNTRY+" TEXT"
            + ", "+FIELD_PROFILE_CITY+" TEXT"
            + ", "+FIELD_PROFILE_STATE+" TEXT"
            + ", "+FIELD_PROFILE_IS_FREE+" INTEGER"
            + ", "+FIELD_PROFILE_VOICE_MAIL_SETTINGS+" INTEGER"
            + ", "+FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH+ " VARCHAR"
            + ","+FIELD_USER_ID+ " INTEGER"
            + ","+FIELD_EMAIL+ " VARCHAR"
            + " );";

    public static String getCreateProfileTableQuery() {
        return SQL_CREATE_PROFILE_TABLE;
    }

    /**
     * Adds the email column with ALTER TABLE. Every SQLiteException is caught, not just the
     * duplicate-column one, so this returns normally even if the table is missing.
     */
    public static void addEmail(SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE " + TABLE_PROFILE_DAO + " ADD " + FIELD_EMAIL + " VARCHAR");
        } catch (SQLiteException e) {
            // Column already exists.
        }
    }

    /**
     * Same as addEmail, for the integer user_id column that every query in this class filters on.
     */
    public static void addUserId(SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE " + TABLE_PROFILE_DAO + " ADD " + FIELD_USER_ID + " INTEGER");
        } catch (SQLiteException e) {
            // Column already exists.
        }
    }

    /**
     * Double-checked creation: the outer check skips the lock once the instance exists, and the
     * inner check keeps two threads that both saw null from creating two instances.
     */
    public static ProfileDAO getInstance() {
        if(mInstance == null) {
            synchronized (ProfileDAO.class) {
                if(mInstance == null) {
                    mInstance = new ProfileDAO();
                }
            }
        }
        return mInstance;
    }

    private ProfileDAO(){
    }

    /**
     * Inserts with isFreeVN false, voice mail setting 0 and profile status 0.
     */
    public void insertProfile(final String id, final String number, final String emailId, final String profileName,
                              final String country, final String state, final String city,
                              final String expiry, final boolean isSIMProfile) {
        insertProfile(id, number, emailId, profileName, country, state, city, expiry, isSIMProfile, false, 0, 0);
    }

    /**
     * Inserts an inactive row in state Created for the active user. It does nothing when
     * getActiveUserId returns -1 or when that user already has a row with this profile id. Nothing
     * is returned, so a caller can't tell a skipped insert from a stored one.
     */
    public void insertProfile(final String id, final String number, final String emailId, final String profileName,
                              final String country, final String state, final String city,
                              final String expiry, final boolean isSIMProfile, final boolean isFreeVN, final int voiceMailSetting, final int profileStatus) {
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }
        // Do not insert for duplicate profiles
        if(null != this.getZKProfileUsingProfileId(id)) {
            return;
        }

        // Reaching here means the lookup found no row for this id, or its query threw, which
        // getZKProfileUsingProfileId also reports as null.
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_ID, id);
        values.put(FIELD_PROFILE_PHONE_NUMBER, number);
        values.put(FIELD_PROFILE_NAME, profileName);
        values.put(FIELD_PROFILE_COUNTRY, country);
        values.put(FIELD_PROFILE_EXPIRY_DATE, expiry);
        values.put(FIELD_PROFILE_STATE, state);
        values.put(FIELD_PROFILE_CITY, city);
        values.put(FIELD_PROFILE_ISACTIVE, 0);
        values.put(FIELD_PROFILE_PROFILE_STATE, ZKProfile.State.Created.ordinal());
        values.put(FIELD_PROFILE_IS_FREE, (isFreeVN ? 1 : 0));
        values.put(FIELD_PROFILE_VOICE_MAIL_SETTINGS, voiceMailSetting);
        values.put(FIELD_PROFILE_STATUS, 0);
        values.put(FIELD_USER_ID, userId);
        values.put(FIELD_EMAIL, emailId);
        // ContentValues keeps the last value put for a key, so this replaces the 0 put above and
        // the row stores profileStatus.
        values.put(FIELD_PROFILE_STATUS, profileStatus);

        // Stored as 1 or 0 because readProfileFromCursor treats only 1 as true.
        values.put(FIELD_PROFILE_IS_SIM_PROFILE, isSIMProfile ? 1 : 0);

        ZKSDKDataManager.getInstance().insert(TABLE_PROFILE_DAO, null, values);

        // A new SIM profile becomes active. setSimProfileAsActive sets isActive to 1 on every SIM
        // row of this user and to 0 on every non-SIM row, so whichever profile was active before
        // is turned off.
        if(isSIMProfile) {
            setSimProfileAsActive();
        }
    }

    /**
     * Closes a cursor that may be null and swallows any exception from close, so every caller can
     * call it as a last step without checks.
     */
    private void closeCursor(Cursor cursor) {
        try {
            if(cursor != null)
                cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * A null profile is ignored; otherwise this deletes by the profile's id.
     */
    public void deleteProfile(final ZKProfile profile) {
        if(profile == null) {
            return;
        }
        this.deleteProfile(profile.getProfileId());
    }

    /**
     * Deletes the active user's rows with this profile id, then recomputes the active flags with
     * setSimProfileAsActive. If no SIM row remains afterwards, every remaining row ends up
     * inactive, because only the clearing update matches anything.
     */
    public void deleteProfile(final String profileId) {
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }
        String[] selectionArgs = {profileId, String.valueOf(userId)};
        ZKSDKDataManager.getInstance().delete(TABLE_PROFILE_DAO, FIELD_PROFILE_ID + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
        setSimProfileAsActive();
    }

    /**
     * Same as deleteProfile(String), but matches on the _id primary key instead of the profile id.
     */
    public void deleteProfileById(final long pkId) {
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }
        String[] selectionArgs = {String.valueOf(pkId), String.valueOf(userId)};
        ZKSDKDataManager.getInstance().delete(TABLE_PROFILE_DAO, FIELD_PROFILE_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
        setSimProfileAsActive();
    }

    /**
     * Returns every row of the active user as a profile. The list is empty, not null, when there
     * is no active user, the cursor is null or no rows match.
     */
    public ArrayList<ZKProfile> getAllProfile() {
        ArrayList<ZKProfile> profileList = new ArrayList<ZKProfile>();
        int numRows = 0;

        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return profileList;
        }
        String[] selectionArgs = {String.valueOf(userId)};

        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, FIELD_USER_ID + " = ?", selectionArgs, null, null, null);
        if (cursor != null) {
            numRows = cursor.getCount();
        }

        // numRows stays 0 when the cursor is null, so this test also keeps the loop away from a
        // null cursor.
        if (numRows > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                // moveToPosition selects row i directly, so the moveToFirst before the loop does
                // not change which rows are read.
                cursor.moveToPosition(i);
                profileList.add(readProfileFromCursor(cursor));
            }
        }

        closeCursor(cursor);
        return profileList;
    }

    /**
     * Projects only the id column, so getString(0) reads the profile id; a row whose id is NULL
     * adds a null entry to the list.
     */
    public ArrayList<String> getAllProfileIds() {
        ArrayList<String> profileIdList = new ArrayList<>();
        int numRows = 0;

        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return profileIdList;
        }
        String[] selectionArgs = {String.valueOf(userId)};
        String[] projection = new String[1];
        projection[0] = FIELD_PROFILE_ID;
        //Get all profile ids for current login account
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, projection, FIELD_USER_ID + " = ?", selectionArgs, null, null, null);
        if (cursor != null) {
            numRows = cursor.getCount();
        }

        if (numRows > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                profileIdList.add(cursor.getString(0));
            }
        }

        closeCursor(cursor);
        return profileIdList;
    }

    /**
     * The same read as getAllProfile, limited to rows whose SIM flag is 0.
     */
    public ArrayList<ZKProfile> getAllNonSimProfile() {
        ArrayList<ZKProfile> profileList = new ArrayList<ZKProfile>();
        int numRows = 0;

        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return profileList;
        }
        String[] selectionArgs = {String.valueOf(0), String.valueOf(userId)};
        Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, FIELD_PROFILE_IS_SIM_PROFILE + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs, null, null, null);
        if (cursor != null) {
            numRows = cursor.getCount();
        }

        if (numRows > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                profileList.add(readProfileFromCursor(cursor));
            }
        }

        closeCursor(cursor);
        return profileList;
    }

    /**
     * Rows of the active user with isActive 0. Any exception while querying or reading is caught,
     * and the rows read up to that point are returned; finally still closes the cursor.
     */
    public ArrayList<ZKProfile> getAllInActiveProfile() {
        ArrayList<ZKProfile> profileList = new ArrayList<ZKProfile>();
        int numRows = 0;

        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return profileList;
        }

        String[] selectionArgs = {String.valueOf(0), String.valueOf(userId)};
        Cursor cursor = null;
        try {
            cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, FIELD_PROFILE_ISACTIVE + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs, null, null, null);
            if (cursor != null) {
                numRows = cursor.getCount();
            }

            if (numRows > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    profileList.add(readProfileFromCursor(cursor));
                }
            }
        } catch (Exception e) {

        } finally {
            //Close cursor.
            closeCursor(cursor);
        }

        return profileList;
    }

    /**
     * Makes this profile the active one in two updates: first isActive 1 on the active user's rows
     * with its id, then 0 on every other row of that user.
     */
    public void setActiveProfile(final ZKProfile profile) {
        if(profile == null) {
            return;
        }
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }

        String[] selectionArgs = {profile.getProfileId(), String.valueOf(userId)};

        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_ISACTIVE, 1);

        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_ID+" = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);

        updateAllInActiveExceptProfile(profile);
    }

    /**
     * Clears isActive on the user's rows whose id differs from the profile's. Under SQL comparison
     * rules a row with a NULL id does not satisfy != and keeps its flag.
     */
    private void updateAllInActiveExceptProfile(final ZKProfile profile) {
        if(profile == null) {
            return;
        }

        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }
        String[] selectionArgs = {profile.getProfileId(), String.valueOf(userId)};
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_ISACTIVE, 0);

        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_ID + " != ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
    }

    /**
     * A negative key returns null without querying; no active user or no matching row also gives
     * null.
     */
    public ZKProfile getProfileForProfilePkId(final long profilePkId) {

        if (profilePkId < 0) {
            return null;
        }
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return null;
        }
        ZKProfile profile = null;
        Cursor cursor = null;
        String whereClause = FIELD_PROFILE_PK_ID +" = ?" + " AND " +  FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(profilePkId), String.valueOf(userId)};

        cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, whereClause, selectionArgs, null, null, null);

        if (cursor != null) {
            int numRows = cursor.getCount();
            if (numRows > 0) {
                cursor.moveToFirst();
                profile = readProfileFromCursor(cursor);
            }
        }

        closeCursor(cursor);
        return profile;
    }

    /**
     * Returns the first row of the active user with this phone number, or null when none matches.
     */
    public ZKProfile getProfileForPhoneNumber(final String phoneNumber) {
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return null;
        }
        ZKProfile profile = null;
        Cursor cursor = null;
        String whereClause = FIELD_PROFILE_PHONE_NUMBER+" = ?" + " AND " +  FIELD_USER_ID + " = ?";
        String[] selectionArgs = {phoneNumber, String.valueOf(userId)};

        cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, whereClause, selectionArgs, null, null, null);

        if (cursor != null) {
            int numRows = cursor.getCount();
            if (numRows > 0) {
                cursor.moveToFirst();
                profile = readProfileFromCursor(cursor);
            }
        }

        closeCursor(cursor);
        return profile;
    }

    /**
     * A null or empty number returns null before any query. Only the id column is read, taken from
     * the first matching row.
     */
    public String getProfileIdForPhoneNumber(final String phoneNumber) {
        if(TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        String profile = null;
        Cursor cursor = null;

        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return profile;
        }

        String whereClause = FIELD_PROFILE_PHONE_NUMBER+" = ?" + " AND " +  FIELD_USER_ID + " = ?";
        String[] selectionArgs = {phoneNumber, String.valueOf(userId)};
        String[] projection = new String[1];
        projection[0] = FIELD_PROFILE_ID;

        cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, projection , whereClause, selectionArgs, null, null, null);

        if (cursor != null) {
            int numRows = cursor.getCount();
            if (numRows > 0) {
                cursor.moveToFirst();
                profile = cursor.getString(0);
            }
        }

        closeCursor(cursor);
        return profile;
    }

    /**
     * Looks up a profile by its id within the active user. An exception from the query or from
     * reading the row gives null, the same result as no match; insertProfile treats either as no
     * duplicate.
     */
    public ZKProfile getZKProfileUsingProfileId(final String profileId) {
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return null;
        }
        ZKProfile profile = null;
        Cursor cursor = null;
        try {
            String whereClause = FIELD_PROFILE_ID +" = ?" + " AND " +  FIELD_USER_ID + " = ?";
            String[] selectionArgs = {profileId, String.valueOf(userId)};
            cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, whereClause, selectionArgs, null, null, null);

            if (cursor != null) {
                int numRows = cursor.getCount();
                if (numRows > 0) {
                    cursor.moveToFirst();
                    profile = readProfileFromCursor(cursor);
                }
            }
        } catch (Exception e) {
            profile = null;

        } finally {
            closeCursor(cursor);
        }


        return profile;
    }

    /**
     * Returns null when there is no active user, and an empty string when the cursor is null or no
     * row matches. Otherwise it returns the stored name, which can itself be null.
     */
    public String getProfileNameByPkId(final long profilePkId) {
        String profileName;

        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return null;
        }

        Cursor cursor = null;
        String whereClause = FIELD_PROFILE_PK_ID +" = ?" + " AND " +  FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(profilePkId), String.valueOf(userId)};
        String[] projection = new String[1];
        projection[0] = FIELD_PROFILE_NAME;

        cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, projection , whereClause, selectionArgs, null, null, null);

        if (cursor != null) {
            int numRows = cursor.getCount();
            if (numRows > 0) {
                cursor.moveToFirst();
                profileName = cursor.getString(0);
            } else {
                profileName = "";
            }
        } else {
            profileName = "";
        }

        closeCursor(cursor);

        return profileName;
    }

    /**
     * Returns the first SIM-flagged row of the active user, or null. insertProfile does not limit
     * a user to one SIM row, and the query has no ordering, so with several the one returned
     * depends on SQLite's row order.
     */
    public ZKProfile getSimProfile() {
        ZKProfile profile = null;

        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return null;
        }

        Cursor cursor = null;
        String whereClause = FIELD_PROFILE_IS_SIM_PROFILE +" = ?" + " AND " +  FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(1), String.valueOf(userId)};

        cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, whereClause, selectionArgs, null, null, null);

        if (cursor != null) {
            int numRows = cursor.getCount();
            if (numRows > 0) {
                cursor.moveToFirst();
                profile = readProfileFromCursor(cursor);
            }
        }

        closeCursor(cursor);

        return profile;
    }

    /**
     * Returns the first row with isActive 1 for the active user. The query runs outside the try
     * block, so only failures while reading the row are turned into null.
     */
    public ZKProfile getCurrentActiveProfile() {

        ZKProfile profile = null;
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return null;
        }

        Cursor cursor = null;
        String whereClause = FIELD_PROFILE_ISACTIVE+" = ?" + " AND " +  FIELD_USER_ID + " = ?";
        String[] selectionArgs = {String.valueOf(1), String.valueOf(userId)};
        cursor = ZKSDKDataManager.getInstance().query(TABLE_PROFILE_DAO, null, whereClause, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                int numRows = cursor.getCount();
                if (numRows > 0) {
                    cursor.moveToFirst();
                    profile = readProfileFromCursor(cursor);
                }
            }
        } catch (Exception e) {
            profile = null;

        } finally {
            //Close cursor.
            closeCursor(cursor);
        }


        return profile;
    }

    /**
     * Builds a profile from the cursor's current row using the fixed indices above, so the cursor
     * must come from a query with a null projection; the one-column cursors in this class are read
     * with getString(0) instead.
     */
    private ZKProfileImpl readProfileFromCursor(final Cursor cursor) {
        ZKProfileImpl profile = new ZKProfileImpl();

        profile.setId(cursor.getLong(FIELD_PROFILE_PK_ID_INDEX));
        profile.setProfileId(cursor.getString(FIELD_PROFILE_ID_INDEX));
        profile.setProfileNumber(cursor.getString(FIELD_PROFILE_PHONE_NUMBER_INDEX));
        profile.setProfileName(cursor.getString(FIELD_PROFILE_NAME_INDEX));
        profile.setExpire(cursor.getString(FIELD_PROFILE_EXPIRY_DATE_INDEX));
        profile.setSimProfile(cursor.getInt(FIELD_PROFILE_IS_SIM_PROFILE_INDEX) == 1);
        profile.setActive(cursor.getInt(FIELD_PROFILE_ISACTIVE_INDEX) == 1);
        profile.setCountry(cursor.getString(FIELD_PROFILE_COUNTRY_INDEX));
        profile.setCity(cursor.getString(FIELD_PROFILE_CITY_INDEX));
        profile.setState(cursor.getString(FIELD_PROFILE_STATE_INDEX));

        // The image path is set only when it is non-empty, together with the _id read above.
        String profileImageUri = cursor.getString(FIELD_PROFILE_IMAGE_LOCAL_PATH_INDEX);
        if(!TextUtils.isEmpty(profileImageUri)) {
            profile.setProfileImageUri(profileImageUri, profile.getId());
        }

        // profile_status holds an Availability ordinal, and negative values are raised to 0. For
        // example, a stored -1 reads as values()[0]. A value at or beyond the number of constants
        // makes the array index throw ArrayIndexOutOfBoundsException, so stored values must be
        // valid ordinals.
        int status = cursor.getInt(FIELD_PROFILE_STATUS_INDEX);
        if(status < 0) {
            status = 0;
        }
        profile.setAvailability(ZKProfile.Availability.values()[status]);

        // The same clamping for the voice mail setting ordinal, reusing status as a scratch
        // variable.
        status = cursor.getInt(FIELD_PROFILE_VOICE_MAIL_SETTINGS_INDEX);
        if(status < 0) {
            status = 0;
        }
        profile.setVoiceMailSetting(ZKProfile.VoiceMailSetting.values()[status]);

        profile.setVoiceMailPath(cursor.getString(FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH_INDEX));

        return profile;
    }

    /**
     * Sets SIM rows active and non-SIM rows inactive for the active user. Only the SIM flag
     * decides, so a choice made earlier with setActiveProfile is overwritten, and with two SIM
     * rows both end up active.
     */
    private void setSimProfileAsActive() {
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }

        String [] selectionArgs = {String.valueOf(1), String.valueOf(userId)};
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_ISACTIVE, 1); //active
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_IS_SIM_PROFILE + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);

        values = new ContentValues();
        values.put(FIELD_PROFILE_ISACTIVE, 0); //inactive

        selectionArgs = new String[]{String.valueOf(0), String.valueOf(userId)};
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_IS_SIM_PROFILE + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
    }

    /**
     * Matches rows by phone number rather than id. String.valueOf turns a null number into the
     * four-letter text null, which is the value bound.
     */
    public void updateProfileExpiryDate(final String phoneNumber, final String expiryDate) {
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }
        String [] selectionArgs = {String.valueOf(phoneNumber), String.valueOf(userId)};
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_EXPIRY_DATE, expiryDate);

        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_PHONE_NUMBER + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
    }

    /**
     * Renames the row with this _id within the active user and leaves its other columns untouched.
     */
    public void updateProfileName(final long profilePkId, final String profileName) {
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }

        String [] selectionArgs = {String.valueOf(profilePkId), String.valueOf(userId)};
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_NAME, profileName);

        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
    }

    /**
     * A null URL is ignored. Storing a new local path also sets the downloaded flag back to 0.
     */
    public void updateProfileImage(final long profilePkId, final String imageUrl) {
        if(imageUrl == null) {
            return;
        }
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }
        String [] selectionArgs = {String.valueOf(profilePkId), String.valueOf(userId)};
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_IMAGE_LOCAL_PATH, imageUrl);
        values.put(FIELD_PROFILE_IS_PROFILE_IMAGE_DOWNLOADED, 0);

        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
    }

    /**
     * Sets only the downloaded flag, matched by profile id. isSynced is written as given, with no
     * check that it is 0 or 1.
     */
    public void updateProfileImageSyncStatus(final String profileId, final int isSynced) {
        if(profileId == null) {
            return;
        }
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }
        String [] selectionArgs = {profileId, String.valueOf(userId)};
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_IS_PROFILE_IMAGE_DOWNLOADED, isSynced);

        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_ID + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
    }

    /**
     * Writes the path and the flag in one update. profileId goes through String.valueOf, so a null
     * id becomes the text null.
     */
    public void updateProfileImageUsingProfileId(final String profileId, final String imageUrl, final int isSynced) {
        if(imageUrl == null) {
            return;
        }
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }
        String [] selectionArgs = {String.valueOf(profileId), String.valueOf(userId)};
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_IMAGE_LOCAL_PATH, imageUrl);
        values.put(FIELD_PROFILE_IS_PROFILE_IMAGE_DOWNLOADED, isSynced);

        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_ID + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
    }

    /**
     * Stores the setting's ordinal, as text, in the voice mail settings column through
     * updateField, leaving the local path unchanged. Both setting and profile are dereferenced, so
     * neither may be null.
     */
    public void updateVoiceMailSettings(ZKProfile.VoiceMailSetting setting, final ZKProfile profile) {
        String localPath = String.valueOf(setting.ordinal()) ;
        updateField(profile.getProfileId(), localPath);
    }

    /**
     * Saving a recording path also switches the setting to the Custom ordinal. That ordinal is
     * written as text, but SQLite's integer affinity on the column stores numeric text as an
     * integer, so getInt in readProfileFromCursor reads it back.
     */
    public void updateProfileVoiceMail(final String profileId, final String localPath) {
        if(localPath == null) {
            return;
        }

        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }

        String [] selectionArgs = {profileId, String.valueOf(userId)};
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH, localPath);
        values.put(FIELD_PROFILE_VOICE_MAIL_SETTINGS, String.valueOf(ZKProfile.VoiceMailSetting.Custom.ordinal()));

        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_ID + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
    }

    /**
     * Same as the profile-id overload, but matched on the _id primary key.
     */
    public void updateProfileVoiceMail(final long profilePkId, final String localPath) {
        if(localPath == null) {
            return;
        }

        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }

        String [] selectionArgs = {String.valueOf(profilePkId), String.valueOf(userId)};
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH, localPath);
        values.put(FIELD_PROFILE_VOICE_MAIL_SETTINGS, String.valueOf(ZKProfile.VoiceMailSetting.Custom.ordinal()));

        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
    }

    /**
     * Overwrites the listed columns for the row with the profile's id. isActive, the SIM flag, the
     * image columns and user_id stay as they were. There is no -1 check here, so with no active
     * user the where clause compares user_id with -1.
     */
    public void updateProfile(final ZKProfile profile, final String profileName, final String country, final String state, final String city, final String expiryDate,
                              final boolean isFreeVN, final int voiceMailSettings, final int profileStatus, final String phone, final String emailId) {

        if(profile == null) {
            return;
        }
        Long userId =  UserDao.getInstance().getActiveUserId();
        String [] selectionArgs = {profile.getProfileId(), String.valueOf(userId)};
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_NAME, profileName);
        values.put(FIELD_PROFILE_COUNTRY, country);
        values.put(FIELD_PROFILE_EXPIRY_DATE, expiryDate);
        values.put(FIELD_PROFILE_STATE, state);
        values.put(FIELD_PROFILE_CITY, city);

        values.put(FIELD_PROFILE_IS_FREE, (isFreeVN ? 1 : 0));
        values.put(FIELD_PROFILE_VOICE_MAIL_SETTINGS, voiceMailSettings);
        values.put(FIELD_PROFILE_STATUS, profileStatus);
        values.put(FIELD_EMAIL, emailId);
        values.put(FIELD_PROFILE_PHONE_NUMBER, phone);

        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_ID+" = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
    }

    /**
     * Sets the Custom setting and the path in one update. There is no null check, so a null path
     * is written as NULL, and profile must be non-null.
     */
    public void updateCustomVoiceMail(final String localPath, final ZKProfile profile){
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_VOICE_MAIL_SETTINGS, String.valueOf(ZKProfile.VoiceMailSetting.Custom.ordinal()));
        values.put(FIELD_PROFILE_VOICE_MAIL_LOCAL_PATH, localPath);
        updateField(profile.getProfileId(), values);
    }

    /**
     * Writes the given string into the voice mail settings column only; updateVoiceMailSettings
     * passes the setting's ordinal as text.
     */
    private void updateField(final String profileId, final String localPath) {
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_VOICE_MAIL_SETTINGS, localPath);
        updateField(profileId, values);
    }

    /**
     * Shared update by profile id within the active user. In SQLite, == and = are the same
     * comparison.
     */
    private void updateField(final String profileId, final ContentValues values) {
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }
        String [] selectionArgs = {profileId, String.valueOf(userId)};
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_ID+" == ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
    }

    /**
     * Stores the Availability ordinal in profile_status, which readProfileFromCursor maps back
     * through values(). availability must be non-null.
     */
    public void updateAvailabilityStatus(final long profilePkId, final ZKProfile.Availability availability) {
        Long userId =  UserDao.getInstance().getActiveUserId();
        if(userId == -1L) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(FIELD_PROFILE_STATUS, availability.ordinal());
        String [] selectionArgs = {String.valueOf(profilePkId), String.valueOf(userId)};
        ZKSDKDataManager.getInstance().update(TABLE_PROFILE_DAO, values, FIELD_PROFILE_PK_ID + " = ? AND " + FIELD_USER_ID + " = ?", selectionArgs);
    }

}
