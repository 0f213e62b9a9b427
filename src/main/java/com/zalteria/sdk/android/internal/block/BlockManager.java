/*
 * Keeps this SDK's block list and a per-number app-contact flag. Block-list reads and writes go to
 * the BlockUserDAO singleton, which limits every row to the active user and returns empty results
 * or -1 when there is none. The app-contact flags live in a private SharedPreferences file
 * instead. Server events arrive through onBlockStateReceived, where UnBlocked deletes the number's
 * row and any other state is inserted or updated together with its archive id.
 */
package com.zalteria.sdk.android.internal.block;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKIMManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ZKLog;

import java.util.List;

public class BlockManager {

    private static BlockManager mInstance;

    private static final String PREFS_FILE_NAME = "block_app_contact_tracker";
    /**
     * Opened once in the constructor; holds one boolean per phone-number key.
     */
    private SharedPreferences mPrefs;

    /**
     * ZalteriaSDK's application context must be available when the first instance is created.
     */
    private BlockManager() {

        Context context = ZalteriaSDK.getApplicationContext();
        mPrefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static BlockManager getInstance() {
        if (mInstance == null) {
            mInstance = new BlockManager();
        }

        return mInstance;
    }


    /**
     * Ignores its context argument and returns the preferences opened in the constructor.
     */
    private SharedPreferences openSharedSettings(Context context) {
        return mPrefs;
    }

    /**
     * Get all the Blocked numbers
     *
     * @return Blocked numbers list
     */
    public List<String> getAllBlockedNumbers() {
        // Matches rows whose state or vn_state is Blocked or Blocking, so pending blocks are
        // listed too.
        return BlockUserDAO.getInstance().getAllNumbers();
    }

    /**
     * Get all the blocking numbers
     *
     * @return Blocking numbers list
     */
    public List<String> getAllBlockingNumbers() {
        // Checks only the state column, not vn_state.
        return BlockUserDAO.getInstance().getAllNumbersByState(ZKIMManager.BlockState.Blocking);
    }

    /**
     * get all unblocking numbers
     *
     * @return unBlocking numbers.
     */
    public List<String> getAllUnBlockingNumbers() {

        return BlockUserDAO.getInstance().getAllNumbersByState(ZKIMManager.BlockState.UnBlocking);
    }

    /**
     * Insert a new block status
     *
     * @param number Phone number
     * @param state  Block state
     * @return long value if success, else -1
     */
    public long insertBlockStatus(String number, ZKIMManager.BlockState state) {
        // Passes no archive id, so the DAO also copies a Blocking or UnBlocking state into
        // vn_state. It returns -1 when there is no active user, the number is empty, UnBlocking
        // has no existing row, or a Blocked row would become Blocking.
        return BlockUserDAO.getInstance().insertOrUpdateBlockUser(number, state.ordinal(), null);
    }

    public boolean isAppContact(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }

        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());

        ZKLog.d("MMM", "isAppContact " + number + " value " + prefs.getBoolean(number, false));
        // A number that was never written reads as false.
        return prefs.getBoolean(number, false);
    }

    public boolean isNumberBlocked(String number) {
        return BlockUserDAO.getInstance().isBlocked(number);
    }

    public void onBlockStateReceived(String number, ZKIMManager.BlockState state, String archiveId) {
        // UnBlocked deletes the row instead of storing a state, so a later lookup finds no entry.
        if (state == ZKIMManager.BlockState.UnBlocked) {
            BlockUserDAO.getInstance().unBlockUser(number);
        } else {
            BlockUserDAO.getInstance().insertOrUpdateBlockUser(number, state.ordinal(), archiveId);
        }
    }

    public void unBlockAllUsers() {
        BlockUserDAO.getInstance().unBlockAllUser();
    }

    public void updateAppContact(String number, boolean value) {
        ZKLog.d("MMM", "updateAppContact " + number + " value " + value);
        if (TextUtils.isEmpty(number)) {
            return;
        }

        SharedPreferences prefs = openSharedSettings(ZalteriaSDK.getApplicationContext());
        // commit writes synchronously, so a following isAppContact call sees the new value.
        prefs.edit().putBoolean(number, value).commit();
    }

    public void updateBlockVNStatus(String destinationId, ZKIMManager.BlockState state) {

        // Sets state and vn_state to the same ordinal on the active user's row for this id; no row
        // is created if none exists.
        BlockUserDAO.getInstance().updateVNState(destinationId, state.ordinal());
    }
}
