package com.zalteria.sdk.android.internal.block;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.internal.main.dao.UserDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains all the Block users list.
 *
 * Note: The Block user list will maintain for all the users
 */
public class BlockUserDAO {

	private static final boolean DBG = false;
	private static final String TAG = BlockUserDAO.class.getSimpleName();

	
	/**
	 * Rows are keyed by number plus user_id. state holds a BlockState ordinal, and vn_state holds
	 * a separate pending state.
	 */
	public static final String TABLE_BLOCK_USERS = "blocked_users";

	/**
	 * This schema already includes vn_state and user_id, so a freshly created table needs neither
	 * upgrade helper.
	 */
	public static String createBlockUserTable() {
		String ret = "CREATE TABLE IF NOT EXISTS " + TABLE_BLOCK_USERS + "( "
				+ FIELD_BLOCK_USERS__BASE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FIELD_BLOCK_USERS__NUMBER
				+ " VCHAR, " + FIELD_BLOCK_USERS__STATE + " INTEGER, " + FIELD_BLOCK_USERS__ARCHIVE_ID + " VCHAR,"
				+ FIELD_USER_ID + " INTEGER, " 
				+ FIELD_BLOCK_USERS__VN_STATE +" INTEGER"
				+ " )";
		if (DBG) {
			ZKLog.d(TAG, ret);
		}
		return ret;

	}

	/**
	 * Upgrade step for tables created before vn_state existed. It can be called repeatedly.
	 */
	public static void addVNState(SQLiteDatabase db) {
		try {
			String ret = "ALTER TABLE " + TABLE_BLOCK_USERS + " ADD " + FIELD_BLOCK_USERS__VN_STATE +" INTEGER";
			db.execSQL(ret);
		} catch (SQLiteException se) {
			// 该字段已经存在，不用处理
		}
	}

	public static void addUserId(SQLiteDatabase db, long activeUserId) {

		// Existing rows get the user id only inside the same try as the ALTER, so this happens
		// only when the column is first added. Rows inserted later carry their own user_id.
		try {
			String ret = "ALTER TABLE " + TABLE_BLOCK_USERS + " ADD " + FIELD_USER_ID + " INTEGER";
			db.execSQL(ret);

			ContentValues cv = new ContentValues();
			cv.put(FIELD_USER_ID, activeUserId);
			db.update(TABLE_BLOCK_USERS, cv, null,null);
		} catch (SQLiteException se) {
			// 该字段已经存在，不用处理
		}
	}

	private BlockUserDAO() {
	}
	public static final String FIELD_USER_ID = "user_id";

	private static final String FIELD_BLOCK_USERS__NUMBER = "number";
	private static final String FIELD_BLOCK_USERS__STATE = "state";
	private static final String FIELD_BLOCK_USERS__ARCHIVE_ID = "archive_id";

	private static final String FIELD_BLOCK_USERS__BASE_ID = "_id";
	private static final String FIELD_BLOCK_USERS__VN_STATE = "vn_state";

	private static BlockUserDAO mInstance;

	/**
	 * Close failures are swallowed, so callers can close unconditionally, including on a null
	 * cursor.
	 */
	private void closeCursor(Cursor cursor) {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			if (DBG) {
				ZKLog.w(TAG, "cursor close exception:" + e.getMessage());
			}
		}
	}

	public static BlockUserDAO getInstance() {
		if (mInstance == null) {
			synchronized (BlockUserDAO.class) {
				if (mInstance == null) {
					mInstance = new BlockUserDAO();
				}
			}
		}

		return mInstance;
	}

	/**
	 * Get the last state for the given phone number
	 * 
	 * @param number
	 *            Phone number
	 * @return If found an entry, return corresponding the state value, else
	 *         returns -1
	 */
	private int getLastStateForNumber(String number,long activeUserId) {

		// If several rows match, only the state of the first returned row is used.
		int result = -1;

		// Get the last state stored
		String[] args = new String[] { number,String.valueOf(activeUserId)};
		String[] projection = new String[] { FIELD_BLOCK_USERS__STATE };

		String selection = FIELD_BLOCK_USERS__NUMBER + " = ? AND " +  FIELD_USER_ID +" = ?";

		Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_BLOCK_USERS, projection, // columns
																	// to
				// return
				selection, // columns for the SELECT statement
				args, // The values for the WHERE clause
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getInt(0);
		}
		closeCursor(cursor);

		return result;
	}

	/**
	 * Inserts values into the database
	 * 
	 * @param number
	 *            Phone number
	 * @param state
	 *            Value for the state
	 * @param archiveId
	 *            archiveId for the entry
	 * @return Row id if successful, else -1
	 */
	private long insert(String number, int state, String archiveId, long activeUserId) {
		ContentValues values = new ContentValues();
		values.put(FIELD_BLOCK_USERS__NUMBER, number);
		values.put(FIELD_BLOCK_USERS__STATE, state);
		values.put(FIELD_BLOCK_USERS__ARCHIVE_ID, archiveId);
		values.put(FIELD_USER_ID, activeUserId);
		/*
		 * Without an archive id, the pending Blocking/UnBlocking state is also kept in vn_state
		 */
		if (TextUtils.isEmpty(archiveId)) {
			// When an archive id is given, or the state is not a pending one, vn_state is left
			// null on insert.
			if ((state == ZKIMManager.BlockState.Blocking.ordinal())
			        || (state == ZKIMManager.BlockState.UnBlocking.ordinal())) {
				values.put(FIELD_BLOCK_USERS__VN_STATE, state);
			}
		}

		// Insert errors are swallowed and reported as -1, the same value SQLite returns for a
		// failed insert.
		try {
			return ZKSDKDataManager.getInstance().insert(TABLE_BLOCK_USERS, null, values);
		} catch (Exception e) {
		    // Ignore exception
		}
		return -1;
	}

	/**
	 * Update an entry in the database.
	 * 
	 * @param number
	 *            Phone number for which the entry needs to be modified
	 * @param state
	 *            The new state value
	 * @param archiveId
	 *            The new archiveId value.
	 */
	private void update(String number, int state, String archiveId,long activeUserId) {
		String[] args = new String[] {  number ,String.valueOf(activeUserId)};
		String selection = FIELD_BLOCK_USERS__NUMBER + " = ? AND " +  FIELD_USER_ID +" = ?";

		// vn_state is never cleared here. When the rule below does not apply, its old value stays.
		ContentValues values = new ContentValues();
		values.put(FIELD_BLOCK_USERS__STATE, state);
		values.put(FIELD_BLOCK_USERS__ARCHIVE_ID, archiveId);
		/*
		 * Without an archive id, the pending Blocking/UnBlocking state is also kept in vn_state
		 */
		if (TextUtils.isEmpty(archiveId)) {
			if ((state == ZKIMManager.BlockState.Blocking.ordinal())
			        || (state == ZKIMManager.BlockState.UnBlocking.ordinal())) {
				values.put(FIELD_BLOCK_USERS__VN_STATE, state);
			}
		}
		ZKSDKDataManager.getInstance().update(TABLE_BLOCK_USERS, values, selection, args);
	}

	/**
	 * Get all Blocked and Blocking numbers of the active user
	 * 
	 * @return List of phone numbers.
	 */
	public List<String>getAllNumbers() {
	    long activeUserId = UserDao.getInstance().getActiveUserId();
	    List<String> rtnList = new ArrayList<>();
	    // With no active user (id -1) the result is an empty list, not an error.
	    if (activeUserId == -1) {
	        return rtnList;
	    }
		String[] projection = new String[] { FIELD_BLOCK_USERS__NUMBER };
		Cursor cursor = null;
		// A number is listed when either state or vn_state is Blocked or Blocking. For example, a
		// row with state UnBlocking and an older vn_state of Blocking is still listed.
		String selection = FIELD_USER_ID+ " = ? AND ( " + FIELD_BLOCK_USERS__STATE + " = ?"
												+ " OR "
												+ FIELD_BLOCK_USERS__STATE + " = ?"
		                                        + " OR "
												+ FIELD_BLOCK_USERS__VN_STATE + " = ?"
		                                        + " OR "
												+ FIELD_BLOCK_USERS__VN_STATE + " = ?"
												+ " )";
		String[] args = new String[] {
				String.valueOf(activeUserId),
		        String.valueOf(ZKIMManager.BlockState.Blocked.ordinal()),
				String.valueOf(ZKIMManager.BlockState.Blocking.ordinal()),
				String.valueOf(ZKIMManager.BlockState.Blocked.ordinal()),
				String.valueOf(ZKIMManager.BlockState.Blocking.ordinal())
		};

		cursor = ZKSDKDataManager.getInstance().query(TABLE_BLOCK_USERS,
				projection, // columns to return
				selection, // columns for the SELECT statement
				args, // The values for the WHERE clause
				null, null, null);
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int idx = 0; idx < cursor.getCount(); idx++) {
					cursor.moveToPosition(idx);
					rtnList.add(cursor.getString(0));
				}
			}
		}
		closeCursor(cursor);
		return rtnList;
	}


	/**
	 * All phone numbers with the given state
	 * @param state {@link ZKIMManager.BlockState} 
	 * @return List of phone numbers
	 */
	public List<String> getAllNumbersByState(ZKIMManager.BlockState state) {
      long activeUserId = UserDao.getInstance().getActiveUserId();
      List<String> rtnList = new ArrayList<>();
      if (activeUserId == -1) {
          return rtnList;
      }
	    
	    String[] projection = new String[]{FIELD_BLOCK_USERS__NUMBER};
	    Cursor cursor = null;
	    // Only state is matched here; vn_state is not consulted.
	    String selection = FIELD_USER_ID + " = ? AND " + FIELD_BLOCK_USERS__STATE + " = ?";
	    String[] args = new String[]{String.valueOf(activeUserId), String.valueOf(state.ordinal())};

	    cursor = ZKSDKDataManager.getInstance().query(TABLE_BLOCK_USERS, projection, // columns
	                                              // to return
	            selection, // columns for the SELECT statement
	            args, // The values for the WHERE clause
	            null, null, null);
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int idx = 0; idx < cursor.getCount(); idx++) {
					cursor.moveToPosition(idx);
					rtnList.add(cursor.getString(0));
				}
			}
		}
	    closeCursor(cursor);
	    return rtnList;
	}

	/**
	 * Insert a new entry, or update an existing entry.
	 * 
	 * @param number
	 *            Phone number for which the entry has to be inserted/updated
	 * @param state
	 *            The new state value
	 * @param archiveId
	 *            The archiveId value
	 * @return Long value for success, else -1.
	 */
	public synchronized long insertOrUpdateBlockUser(String number, int state, String archiveId) {

	    // Returns -1 in five cases: no active user, an empty number, a negative state, UnBlocking
	    // with no existing row, and Blocked asked to go to Blocking. A new row returns its row id,
	    // and a state change returns 1. The method is synchronized, so reading the last state and
	    // the write that follows are not interleaved with another call on this instance.
	    long activeUserId = UserDao.getInstance().getActiveUserId();
        if (activeUserId == -1) {
            return -1;
        }
	    
		if (TextUtils.isEmpty(number)) {
			if (DBG) {
				ZKLog.e(TAG,
						"insertOrUpdateBlockUser(...) Invalid argument. Number is null");
			}
			return -1;
		}

		if (state < 0) {
			if (DBG) {
				ZKLog.e(TAG, "insertOrUpdateBlockUser(...) Invalid argument. State is invalid");
			}
			return -1;
		}

		long result = -1;
		int lastState = getLastStateForNumber(number,activeUserId);
		
		// No previous entry for the state value. Insert a new one
		if (lastState < 0) {
		    // With no row there is nothing to unblock, so an UnBlocking row is never created.
		    if (state == ZKIMManager.BlockState.UnBlocking.ordinal()) {
		        // un block type, need not insert into the database.
		        return -1;
		    }
			result = insert(number, state, archiveId, activeUserId);
		} else if (lastState != state) {
			/*
			 * An entry exists with another state: if it is Blocked and the new
			 * state is Blocking, nothing is changed
			 */
			if ((lastState == ZKIMManager.BlockState.Blocked.ordinal())
					&& (state == ZKIMManager.BlockState.Blocking.ordinal())) {
				return -1;
			} else {
				update(number, state, archiveId, activeUserId);
				result = 1;
			}
		} else if (!TextUtils.isEmpty(archiveId)) {
			// With the same state, only a non-empty archive id rewrites the row. The result stays
			// -1 even though the update runs.
			update(number, state, archiveId, activeUserId);
		}

		return result;
	}

	public boolean isBlocked(String number) {
		boolean result = false;

		// An empty number is never reported as blocked.
		if (TextUtils.isEmpty(number)) {
			if (DBG) {
				ZKLog.e(TAG, "isBlocked(...) Invalid argument. Number is null");
			}
			return result;
		}

		long activeUserId = UserDao.getInstance().getActiveUserId();
		if (activeUserId == -1) {
			return result;
		}
		
		String[] args = new String[] {
				String.valueOf(activeUserId),
				number ,
				String.valueOf(ZKIMManager.BlockState.Blocked.ordinal()),
		        String.valueOf(ZKIMManager.BlockState.Blocking.ordinal()),
				String.valueOf(ZKIMManager.BlockState.Blocked.ordinal()),
		        String.valueOf(ZKIMManager.BlockState.Blocking.ordinal())
		};
		String[] projection = new String[] { FIELD_BLOCK_USERS__BASE_ID };

		// Same match rule as getAllNumbers, limited to one number. Any matching row makes the
		// result true.
		String selection = FIELD_USER_ID+ " = ? AND " + FIELD_BLOCK_USERS__NUMBER + " = ? AND ( "
				+ FIELD_BLOCK_USERS__STATE + " = ?"
				+ " OR " + FIELD_BLOCK_USERS__STATE + " = ?"
			    + " OR " + FIELD_BLOCK_USERS__VN_STATE + " = ?"
				+ " OR " + FIELD_BLOCK_USERS__VN_STATE + " = ?"
				+ " )";

		Cursor cursor = ZKSDKDataManager.getInstance().query(TABLE_BLOCK_USERS, projection, // columns
																	// to
				// return
				selection, // columns for the SELECT statement
				args, // The values for the WHERE clause
				null, null, null);

		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = true;
				}
			} catch (Exception e) {
				// Ignore exception
			}
		}
		closeCursor(cursor);

		return result;
	}

	public void unBlockAllUser() {
	    long activeUserId = UserDao.getInstance().getActiveUserId();
        if (activeUserId == -1) {
            return;
        }
	    
		// The where clause matches every row of the active user.
		ZKSDKDataManager.getInstance().delete(TABLE_BLOCK_USERS, FIELD_USER_ID + " = ?",
				new String[] { String.valueOf(activeUserId) });
	}

	public void unBlockUser(String number) {
	    long activeUserId = UserDao.getInstance().getActiveUserId();
        if (activeUserId == -1) {
            return;
        }
	    
		String[] args = new String[] { number, String.valueOf(activeUserId) };
		String selection = FIELD_BLOCK_USERS__NUMBER + " = ? AND " + FIELD_USER_ID + " = ?";
		ZKSDKDataManager.getInstance().delete(TABLE_BLOCK_USERS, selection, args);
	}

	/**
	 * Sets state and vn_state to the same value, so the two columns checked by getAllNumbers and
	 * isBlocked agree afterwards.
	 */
	void updateVNState( String destinationUserID,  int state) {
	    long activeUserId = UserDao.getInstance().getActiveUserId();
	    if (activeUserId == -1) {
	        return;
	    }

		String[] args = new String[] {  destinationUserID ,String.valueOf(activeUserId)};
        String selection = FIELD_BLOCK_USERS__NUMBER + " = ? AND " + FIELD_USER_ID + " = ?";

		ContentValues values = new ContentValues();
		values.put(FIELD_BLOCK_USERS__STATE, state);
		values.put(FIELD_BLOCK_USERS__VN_STATE, state);
		ZKSDKDataManager.getInstance().update(TABLE_BLOCK_USERS, values, selection, args);
	}
	
}
