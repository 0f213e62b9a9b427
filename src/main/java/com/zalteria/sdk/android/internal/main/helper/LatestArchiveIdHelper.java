package com.zalteria.sdk.android.internal.main.helper;

import android.content.Context;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.util.ZalteriaArchiveThreadPool;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;

/**
 * Stores the latest archiveId in a SharedPreferences file
 *
 */
public class LatestArchiveIdHelper {

    private static final String TAG = "LatestArchiveIdHelper";
    private static final String PREFS_FILE_NAME = "sdk_latestArchiveId";
    private static final String KEY_LATEST_ARCHIVE_ID = "latestArchiveId";
    /**
     * Set once the preference has been loaded; after that, reads use mCachedArchiveId and never
     * reload the preference.
     */
    private static boolean mIsCachedRead = false;
    private static String mCachedArchiveId = null;

    static String getCachedArchiveId() {
        return mCachedArchiveId;
    }

    static void setCachedArchiveId(String archiveId) {
        mCachedArchiveId = archiveId;
    }

    static void setCachedRead(boolean isCachedRead) {
        mIsCachedRead = isCachedRead;
    }

    /**
     * Force the archiveId always to empty string.
     */
    public static void forceUpdateEmptyArchiveId(Context context) {
        // mIsCachedRead is left as is. If the preference was already loaded, later reads return
        // this null; otherwise they load the "" stored below.
        mCachedArchiveId = null;
        context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LATEST_ARCHIVE_ID, "").commit();
    }

    /**
     * Returns whether or not the specified archiveId is the latest one.
     *
     * @param archiveId The archiveId to check
     * @return true if no archiveId is stored or the given one is greater than the stored archiveId,
     * false otherwise
     */
    public static boolean isArchiveLatest(String archiveId) {
        // An empty id is never reported as latest.
        if (TextUtils.isEmpty(archiveId)) {
            return false;
        }

        boolean isLatest = true;
        String currentArchiveId = readLatestArchiveId();
        // Ids are ordered as case-insensitive strings, not numbers. "b2" beats "B1", and an id
        // equal to the stored one is not latest.
        if (!TextUtils.isEmpty(currentArchiveId) && archiveId.compareToIgnoreCase(currentArchiveId) <= 0) {
            isLatest = false;
        }
        return isLatest;
    }

    /**
     * Get the latest archiveId, the greater of the cached one and the one from the DB.
     *
     * @return The ID of the latest archive, null or empty if not set
     */
    public static String readLatestArchiveId() {
        String cacheId = null;
        // The lock covers only the one-time lazy load. The database query below runs outside it.
        synchronized (LatestArchiveIdHelper.class) {
            if (mIsCachedRead) {
                cacheId = mCachedArchiveId;
            } else {
                cacheId = ZalteriaSDK.getApplicationContext()
                        .getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
                        .getString(KEY_LATEST_ARCHIVE_ID, null);
                mCachedArchiveId = cacheId;
                mIsCachedRead = true;
            }
        }

        // Until registration is done the database is not queried, so only the preference value
        // counts.
        if (ZKAccountManagerImpl.getInstance().userNeedsRegistration()) {
            return cacheId;
        }
        String mCurrentArchiveId = IMMessageDAO.getInstance().getLatestArchiveId();
        if (!TextUtils.isEmpty(mCurrentArchiveId)) {
            // If the ID from the DB > Cache, return the ID from DB
            if (TextUtils.isEmpty(cacheId) || mCurrentArchiveId.compareToIgnoreCase(cacheId) > 0) {
                cacheId = mCurrentArchiveId;
            }
        } else if (TextUtils.isEmpty(cacheId)) {
            cacheId = null;
        }
        return cacheId;
    }

    /**
     * Compares the provided archiveId with the cached one on the archive thread pool.
     * Nothing is stored.
     *
     * @param archiveId The ID to be checked
     */
    public static void updateArchiveIdIfNeeded(String archiveId) {
        // Empty ids are dropped before anything is queued.
        if (TextUtils.isEmpty(archiveId)) {
            return;
        }

        ZalteriaArchiveThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(getCachedArchiveId())
                        && archiveId.compareToIgnoreCase(getCachedArchiveId()) <= 0) {
                    ZKIMManagerImpl.getLoadingChatCount();
                }
            }
        });
    }

    /**
     * While the app is in the foreground, stores the provided archiveId if:<br/>
     * - The cached archiveId is not set <br/>
     * - The archiveId is larger than the cached one OR<br/>
     * - no chat is loading.<br/>
     *
     * @param archiveId The ID to be stored
     */
    public static void updateArchiveIdIfNeededNew(String archiveId) {
        // Empty ids are dropped, so this path never stores "".
        if (TextUtils.isEmpty(archiveId)) {
            return;
        }

        ZalteriaArchiveThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (ZalteriaSDK.isAppInForeground()) {
                    if (TextUtils.isEmpty(getCachedArchiveId())
                            || archiveId.compareToIgnoreCase(getCachedArchiveId()) > 0
                            || 0 == ZKIMManagerImpl.getLoadingChatCount()) {
                        Context appContext = ZalteriaSDK.getApplicationContext();
                        // Without a context nothing is stored and the cache stays unchanged.
                        if (null == appContext) {
                            return;
                        }
                        appContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
                                .edit().putString(KEY_LATEST_ARCHIVE_ID, archiveId).commit();
                        // The cache is updated after the commit. Marking it read stops a later
                        // lazy load from replacing it.
                        synchronized (LatestArchiveIdHelper.class) {
                            setCachedArchiveId(archiveId);
                            setCachedRead(true);
                        }
                    }
                }
            }
        });
    }
}
