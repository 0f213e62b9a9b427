/*
 * Wraps one SQLiteDatabase held in a protected field and forwards each insert, query, update,
 * delete and SQL call to it, returning its results unchanged. Subclasses own that field and must
 * assign it before any method here runs, since every method dereferences it.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public abstract class ZKDBManager {
    /**
     * Never assigned in this class; it stays null until a subclass opens or supplies a database.
     */
    protected SQLiteDatabase mDatabase;

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDatabase.delete(table, whereClause, whereArgs);
    }

    public void execSQL(String query) throws SQLException {
        // Routes through the two-argument overload with null bind arguments, which picks the plain
        // execSQL path.
        execSQL(query, null);
    }

    public void execSQL(String query, Object[] bindArgs) {
        // SQLiteDatabase rejects null bind arguments, so run the plain statement instead
        if (bindArgs == null) {
            mDatabase.execSQL(query);
        } else {
            mDatabase.execSQL(query, bindArgs);
        }
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDatabase.insert(table, nullColumnHack, values);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Same as the seven-argument query, plus a limit clause string such as "10" that caps the rows
     * returned.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDatabase.rawQuery(sql, selectionArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDatabase.update(table, values, whereClause, whereArgs);
    }

}
