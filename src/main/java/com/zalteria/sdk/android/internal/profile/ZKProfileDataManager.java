/*
 * Lazily creates one instance that opens a writable SQLite database through an SQLiteOpenHelper
 * and stores it in mDatabase, which is inherited from ZKDBManager. The file name is the fixed
 * "zkprofile_database.db" whenever a customer id is set; with none, the helper gets a null name,
 * which SQLiteOpenHelper treats as an in-memory database. clearInstance drops the singleton and
 * deletes the database file.
 */
package com.zalteria.sdk.android.internal.profile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IASettings;
import com.zalteria.sdk.android.internal.main.ZKDBManager;
import com.zalteria.sdk.android.internal.main.dao.UserDao;

/**
 * {@link ZKProfileDataManager} class.
 * <p>
 * <p>ZKProfileDataManager is a singleton class which holds the profile database.</p>
 */
@Deprecated
public class ZKProfileDataManager extends ZKDBManager{

    private static final String TAG = "ZKProfileDataManager";
    private static final boolean DBG = false;

    private static final String PREFIX = "zkprofile_";
    private static final String EXTENTION_NAME = ".db";
    private static final int DATABASE_VERSION = 1;

    private static volatile ZKProfileDataManager mInstance;

    /**
     * Opens the database only if the inherited mDatabase is still null. Since getInstance calls
     * this under the class lock, the open or creation happens once per instance.
     */
    private ZKProfileDataManager(Context context) {

        if (mDatabase == null) {
            String databaseName = getDatabaseName();

            DatabaseWrapper wrapper = new DatabaseWrapper(context, databaseName);
            mDatabase = wrapper.getWritableDatabase();
        }
    }

    /**
     * Resets the singleton and deletes the file under the same lock as getInstance, so the next
     * getInstance call builds a new instance.
     */
    public static  void clearInstance(){
        synchronized (ZKProfileDataManager.class) {
            mInstance = null;
            ZalteriaSDK.getApplicationContext().deleteDatabase(getDatabaseName());
        }
    }

    /**
     * The customer id only decides whether a name is returned; it is not part of the name, so
     * every customer id gives the same "zkprofile_database.db".
     */
    private static String getDatabaseName() {
        String user = IASettings.getCustomerId();

        if (TextUtils.isEmpty(user)) {
            return null;
        }
        StringBuilder buffer = new StringBuilder(PREFIX);
        buffer.append("database");
        buffer.append(EXTENTION_NAME);
        return buffer.toString();
    }

    public static ZKProfileDataManager getInstance() {
        if (mInstance == null) {
            synchronized (ZKProfileDataManager.class) {
                if (mInstance == null) {

                    mInstance = new ZKProfileDataManager(
                            ZalteriaSDK.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * Opens the database at version 1. onCreate adds no tables, so a new database starts empty.
     */
    private static class DatabaseWrapper extends SQLiteOpenHelper {

        /**
         * Create a helper object to create, open, and/or manage a database.
         */
        public DatabaseWrapper(Context context, String dbName) {
            super(context, dbName, null, DATABASE_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Creates the user table only when upgrading to exactly version 2; any other target
            // version changes nothing.
            if (newVersion == 2) {//added user table.
                db.execSQL(UserDao.getCreateUserTableQuery());
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

    }
}
