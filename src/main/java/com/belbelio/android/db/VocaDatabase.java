package com.belbelio.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltebex.VykeApplication;

/**
 * The app's own SQLite database (separate from the SDK's stores). It holds the in-app purchase
 * table of PurchaseDAO and the read times of SelfDestructionTimeTableDAO. One instance for the
 * process, opened on the application context; the query methods run on the writable database.
 */
public class VocaDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "voca.db";
	private static final int DATABASE_VERSION = 1;

	private static VocaDatabase mInstance = null;

	private VocaDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Created lazily on the first call.
	 */
	public static synchronized VocaDatabase getInstance() {
		if (mInstance == null) {
			mInstance = new VocaDatabase(VykeApplication.getApplication().getApplicationContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(PurchaseDAO.QUERY_INAPP_PURCHASE_PRODUCTS_CREATE);
		db.execSQL(SelfDestructionTimeTableDAO.QUERY_SELF_DESTRUCTION_TIME_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema so far. The CREATE statements use IF NOT EXISTS, so running
		// them again only adds missing tables and keeps stored rows.
		onCreate(db);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return getWritableDatabase().rawQuery(sql, selectionArgs);
	}

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return getWritableDatabase().insert(table, nullColumnHack, values);
	}

	/**
	 * Returns the number of rows updated.
	 */
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	/**
	 * Returns the number of rows deleted.
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}
}
