package com.zalteria.sdk.android.internal.im;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.innerapi.IASettings;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import java.io.File;

/**
 * Process-wide singleton over the encrypted IM database. The file always has the fixed name
 * enc_zkim_IMDatabase.db.
 */
public class ZKIMDataManager extends ZKIMBaseDataManager {

    private static final boolean DBG = false;

    private static final String TAG = ZKIMDataManager.class.getSimpleName();

    private static final String PREFIX = "zkim_";

    private static final String ENC_PREFIX = "enc_" + PREFIX;

    private static final String EXTENTION_NAME = ".db";

    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly built instance.
     */
    private static volatile ZKIMDataManager mInstance;

    private ZKIMDataManager(Context context) {

        // mDatabase is always null at this point, because the object is still being constructed,
        // so this block always runs.
        if (mDatabase == null) {
            // for normal database lookup
            String standardDBName = getDatabaseName(false);
            boolean isAlreadyOurDB = false;

            String[] dblist = context.databaseList();
            if (dblist != null) {
                for (int i = 0; i < dblist.length; i++) {
                    if (standardDBName != null && standardDBName.equalsIgnoreCase(dblist[i])) {
                        isAlreadyOurDB = true;
                        break;
                    }
                }
            }

            // The native SQLCipher library must be loaded before any sqlcipher helper opens a
            // database, which means before createTable.
            System.loadLibrary("sqlcipher");

            String password = ZKConfigHelper.getInstance().getDBPassword();
            // A null or empty configured password both fall back to the trimmed domain name.
            if (TextUtils.isEmpty(password)) {

                password = WebApiClientV2.getTrimDomainName();
            }

            // The rename must run before createTable. Otherwise the helper would create an empty
            // file under the new name and leave the existing data behind.
            changeDBName(context, password);
            createTable(context, getNewDataBaseName(), password);
        }

    }

    /**
     * If the encrypted file named from the customer id is present, it is moved to the fixed name,
     * so the data survives the change of file name. File names are matched case-insensitively.
     */
    private void changeDBName(Context context, String password) {

        String databaseToChagne = null;
        String[] dblist = context.databaseList();
        boolean changeNeeded = false;

        String oldDBName = getDatabaseName(true);
        String newDbName = getNewDataBaseName();

        if (dblist != null) {
            for (int i = 0; i < dblist.length; i++) {
                // oldDBName is null when there is no customer id, and then nothing is renamed.
                if (oldDBName != null && oldDBName.equalsIgnoreCase(dblist[i])) {
                    changeNeeded = true;
                    databaseToChagne = oldDBName;
                    break;
                }
            }
        }

        if (changeNeeded) {
            File databasePath = context.getDatabasePath(databaseToChagne);
            File newDBFile = context.getDatabasePath(newDbName);
            databasePath.renameTo(newDBFile);
        }
    }

    /**
     * clear all the data from the table but does not drop the table itself
     */
    public static void clearAllTable() {

        if (mInstance != null && mInstance.mDatabase != null) {

            mInstance.delete("Chat", null, null);
            mInstance.delete("Message", null, null);
            mInstance.delete("message_status", null, null);
            mInstance.delete("participant_info", null, null);
        }
    }

    /**
     * Only drops the singleton reference. The next getInstance builds a new manager and opens the
     * database again.
     */
    public static void clearDBInstance() {

        mInstance = null;
    }

    public static void clearInstance() {

        // The class lock is the same one getInstance uses, so no new instance can be built while
        // the files are being deleted.
        synchronized (ZKIMDataManager.class) {

            // Deletes the encrypted and the plain files whose names come from the current customer
            // id.
            ZalteriaSDK.getApplicationContext().deleteDatabase(getDatabaseName(true));
            ZalteriaSDK.getApplicationContext().deleteDatabase(getDatabaseName(false));
            ZalteriaSDK.getApplicationContext().deleteDatabase(getNewDataBaseName());
            mInstance = null;
        }
    }

    /**
     * Builds the file name as prefix + md5(customerId) + ".db": "enc_zkim_" followed by the hash
     * for the encrypted file, and "zkim_" followed by the hash for the plain one. Returns null
     * when the customer id is null or empty.
     */
    private static String getDatabaseName(boolean isEncrypted) {

        String customerId = IASettings.getCustomerId();
        if (TextUtils.isEmpty(customerId)) {
            return null;
        }
        String md5 = SimpleCrypto.md5(customerId);
        String prefix = isEncrypted ? ENC_PREFIX : PREFIX;
        return prefix + md5 + EXTENTION_NAME;
    }

    public static ZKIMDataManager getInstance() {

        // The unsynchronized first check avoids taking the lock once the instance exists. The
        // second check, inside the lock, stops two threads from each building an instance.
        if (mInstance == null) {
            synchronized (ZKIMDataManager.class) {
                if (mInstance == null) {
                    mInstance = new ZKIMDataManager(ZalteriaSDK.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    private static String getNewDataBaseName() {

        // This name does not depend on the customer id, unlike the names from getDatabaseName.
        return "enc_zkim_IMDatabase.db";
    }

    /**
     * API to delete table records
     * 
     * @param table the name of table to delete
     * @param whereClause optional condition for deletion representing SQL
     *            WHERE clause,if null, { all rows} in the table will be deleted
     * @param whereArgs optional array of String arguments substituted in place
     *            of '?'
     * @return number of rows deleted
     */
    public int delete(String table, String whereClause, String[] whereArgs) {

        return mDatabase.delete(table, whereClause, whereArgs);
    }

    /**
     * API to execute the any DML
     * 
     * @param command the command to be executed
     * @throws Exception if command is null or table doesn't exists or any other
     *             condition => refer to sqlite documentation
     * @see android.database.sqlite.SQLiteDatabase#execSQL(String)
     */
    public void execSQL(String command) throws Exception {

        mDatabase.execSQL(command);
    }

    /**
     * API to insert row/record
     * 
     * @param table the table to insert the row into
     * @param nullColumnHack column set to NULL when values is empty
     * @param values this map contains the initial column values for the row
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {

        return mDatabase.insert(table, nullColumnHack, values);
    }

    /**
     * API to perform query on defined database
     * 
     * @param table The table name to compile the query against.
     * @param columns A list of which columns to return. Passing null will
     *            return all columns, which is discouraged to prevent reading
     *            data from storage that isn't going to be used.
     * @param selection A filter declaring which rows to return, formatted as an
     *            SQL WHERE clause (excluding the WHERE itself). Passing null
     *            will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be
     *            replaced by the values from selectionArgs, in order that they
     *            appear in the selection. The values will be bound as Strings.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL
     *            GROUP BY clause (excluding the GROUP BY itself). Passing null
     *            will cause the rows to not be grouped.
     * @param having A filter declare which row groups to include in the cursor,
     *            if row grouping is being used, formatted as an SQL HAVING
     *            clause (excluding the HAVING itself). Passing null will cause
     *            all row groups to be included, and is required when row
     *            grouping is not being used.
     * @param orderBy how to order the rows, formatted as an SQL ORDER BY clause
     *            (excluding the ORDER BY itself). Passing null will use the
     *            default sort order, which may be unordered.
     * @return a Cursor object, which is positioned before the first entry
     * @see android.database.Cursor
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * API to run an SQL query on given database
     * 
     * @param sql the SQL query to execute
     * @param selectionArgs You may include ?s in where clause in the query,
     *            which will be replaced by the values from selectionArgs. The
     *            values will be bound as Strings.
     * @return A Cursor object, which is positioned before the first entry
     * @see android.database.Cursor
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {

        return mDatabase.rawQuery(sql, selectionArgs);
    }

    /**
     * API to update rows in database
     * 
     * @param table the table to update in
     * @param values a map from column names to new column values, null is a
     *            valid value that will be translated to NULL.
     * @param whereClause the optional WHERE clause to apply when updating.
     *            Passing null will update all rows (may be null)
     * @param whereArgs You may include ?s in the where clause, which will be
     *            replaced by the values from whereArgs. The values will be
     *            bound as Strings. (may be null)
     * @return the number of rows affected
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {

        return mDatabase.update(table, values, whereClause, whereArgs);
    }

    /**
     * API to run SQLStatement on given database
     * 
     * @param sql the SQL statement to be executed
     * @param bindArgs only byte[], String, Long and Double are supported in
     *            bindArgs.
     */
    public void execSQL(String sql, Object[] bindArgs) {

        mDatabase.execSQL(sql, bindArgs);
    }

    /**
     * API to perform query on defined database
     * 
     * @param table The table name to compile the query against.
     * @param columns A list of which columns to return. Passing null will
     *            return all columns, which is discouraged to prevent reading
     *            data from storage that isn't going to be used.
     * @param selection A filter declaring which rows to return, formatted as an
     *            SQL WHERE clause (excluding the WHERE itself). Passing null
     *            will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be
     *            replaced by the values from selectionArgs, in order that they
     *            appear in the selection. The values will be bound as Strings.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL
     *            GROUP BY clause (excluding the GROUP BY itself). Passing null
     *            will cause the rows to not be grouped.
     * @param having A filter declare which row groups to include in the cursor,
     *            if row grouping is being used, formatted as an SQL HAVING
     *            clause (excluding the HAVING itself). Passing null will cause
     *            all row groups to be included, and is required when row
     *            grouping is not being used.
     * @param orderBy how to order the rows, formatted as an SQL ORDER BY clause
     *            (excluding the ORDER BY itself). Passing null will use the
     *            default sort order, which may be unordered.
     * @param limit Limits the number of rows returned by the query, formatted
     *            as LIMIT clause. Passing null denotes no LIMIT clause.
     * @return a Cursor object, which is positioned before the first entry
     * @see android.database.Cursor
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {

        return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

}
