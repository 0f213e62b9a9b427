/*
 * STAND-IN (test/dev only, not product code) for net.zetetic.database.sqlcipher.SQLiteOpenHelper
 * of the SQLCipher for Android library, whose native code cannot load on a desktop JVM. It opens a
 * plain (unencrypted) android.database.sqlite database: the password is accepted and ignored.
 */
package net.zetetic.database.sqlcipher;

import android.content.Context;
import android.database.DatabaseErrorHandler;

/**
 * Creates, upgrades and opens a database file, like android.database.sqlite.SQLiteOpenHelper, and
 * hands the subclass stand-in SQLiteDatabase objects. The hook runs on every connection, before
 * onCreate/onUpgrade/onOpen.
 */
public abstract class SQLiteOpenHelper {

    private final Helper mHelper;

    private final SQLiteDatabaseHook mHook;

    private SQLiteDatabase mDatabase;

    /**
     * @param password ignored: this stand-in does not encrypt
     * @param factory cursor factory for queries, or null
     * @param minimumSupportedVersion an existing file older than this is deleted and created anew
     * @param databaseHook called with preKey then postKey for each opened connection, or null
     * @param enableWriteAheadLogging whether the file uses write-ahead logging
     */
    public SQLiteOpenHelper(Context context, String name, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version,
            int minimumSupportedVersion, DatabaseErrorHandler errorHandler,
            SQLiteDatabaseHook databaseHook, boolean enableWriteAheadLogging) {
        mHook = databaseHook;
        mHelper = new Helper(context, name, factory, version, minimumSupportedVersion, errorHandler);
        mHelper.setWriteAheadLoggingEnabled(enableWriteAheadLogging);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Opens (creating or upgrading first if needed) the database for reading and writing.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        return wrap(mHelper.getWritableDatabase());
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (mDatabase == null || mDatabase.unwrap() != db) {
            mDatabase = new SQLiteDatabase(db);
        }
        return mDatabase;
    }

    private final class Helper extends android.database.sqlite.SQLiteOpenHelper {

        Helper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
                int version, int minimumSupportedVersion, DatabaseErrorHandler errorHandler) {
            super(context, name, factory, version, minimumSupportedVersion, errorHandler);
        }

        @Override
        public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
            if (mHook != null) {
                SQLiteConnection connection = new SQLiteConnection(db);
                mHook.preKey(connection);
                mHook.postKey(connection);
            }
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }
    }
}
