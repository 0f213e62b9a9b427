/*
 * STAND-IN (test/dev only, not product code) for net.zetetic.database.sqlcipher.SQLiteConnection
 * of the SQLCipher for Android library, whose native code cannot load on a desktop JVM. It wraps the
 * plain android.database.sqlite database that the stand-in SQLiteOpenHelper is configuring.
 */
package net.zetetic.database.sqlcipher;

import android.os.CancellationSignal;

/**
 * The connection handed to a SQLiteDatabaseHook.
 */
public final class SQLiteConnection {

    private final android.database.sqlite.SQLiteDatabase mDatabase;

    SQLiteConnection(android.database.sqlite.SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Executes one statement that returns no rows. Plain SQLite ignores PRAGMAs it does not know,
     * such as the SQLCipher-only cipher_* ones. The cancellation signal is not used.
     */
    public void executeRaw(String sql, Object[] bindArgs, CancellationSignal cancellationSignal) {
        if (bindArgs == null) {
            mDatabase.execSQL(sql);
        } else {
            mDatabase.execSQL(sql, bindArgs);
        }
    }
}
