/*
 * Opens and versions the IM SQLite database. createTable opens an SQLCipher-encrypted database
 * through EncDatabaseWrapper with the given password and keeps the writable handle in mDatabase,
 * which subclasses and getDatabase share. Both helper classes create the same four tables and
 * three indexes at DATABASE_VERSION. Each onUpgrade runs additive migrations, each guarded by its
 * own oldVersion check, so a single call brings an older schema forward step by step. The plain
 * DatabaseWrapper has migration steps starting from version 2; the encrypted helper's steps start
 * at version 15.
 */
package com.zalteria.sdk.android.internal.im;

import android.content.Context;

import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.dao.UserDao;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * Subclasses must call createTable before touching mDatabase; until then it and getDatabase are
 * null.
 */
public abstract class ZKIMBaseDataManager {

    private static final String TAG = ZKIMDataManager.class.getSimpleName();

    private static final boolean DBG = false;

    /**
     * Both helpers pass this to their superclass. Raising it makes the next open call onUpgrade
     * with the stored version as oldVersion, so each bump needs a matching oldVersion < N block in
     * both onUpgrade methods.
     */
    protected static final int DATABASE_VERSION = 21;

    /**
     * reference to SQLiteDatabase (encrypted)
     */
    protected SQLiteDatabase mDatabase;

    /**
     * getWritableDatabase runs onCreate or onUpgrade synchronously on first open, so schema
     * creation and migrations happen inside this call.
     */
    protected void createTable(Context context, String dbName, String password) {

        EncDatabaseWrapper encDatabaseWrapper = new EncDatabaseWrapper(context, dbName, password);
        mDatabase = encDatabaseWrapper.getWritableDatabase();
    }

    /**
     * Get sql database
     * 
     * @return the database
     */
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    protected static class DatabaseWrapper extends android.database.sqlite.SQLiteOpenHelper {

        public DatabaseWrapper(Context context, String dbname) {

            // The null cursor factory keeps the default cursors.
            super(context, dbname, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {

            // Tables are created before the indexes because CREATE INDEX needs its table to exist.
            // IF NOT EXISTS keeps the index statements harmless if they run again.
            db.execSQL(IMChatDAO.createChatTable());
            db.execSQL(IMMessageDAO.createMessageTable());
            db.execSQL(IMMessageStatusDAO.createMessageStatusTbl());
            db.execSQL(IMParticipantInfoDAO.createParticipantInfoTable());
            db.execSQL("CREATE INDEX IF NOT EXISTS MessageIdx ON Message(msgID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS message_status_idx ON message_status(msgID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS ChatIdx ON Chat(chatID);");
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {

            // The blocks are independent checks rather than else-if, so a version-1 database runs
            // every step in ascending order. For example, oldVersion 12 runs the steps for 13
            // through 21. Versions 3 and 9 have no step.
            if (oldVersion < 2) {
                // upgrade to version 2
                IMMessageDAO.addReadBeginTSAndValidForField(db);
            }

            if (oldVersion < 4) {
                // upgrading to version 4
                IMMessageDAO.addDeliveryTSField(db);
            }

            if (oldVersion < 5) {

                // upgrading to version 5
                IMMessageDAO.addAttachmentEncAlgoName(db);
            }

            if (oldVersion < 6) {

                // upgrading to version 6
                IMMessageDAO.addIsUploadedField(db);
            }

            if (oldVersion < 7) {

                IMMessageDAO.addLocationInfos(db);
            }

            if (oldVersion < 8) {
                IMMessageDAO.addCustomField1(db);
            }

            // Databases older than 10 lack message_status, so it is created here rather than
            // altered.
            if (oldVersion < 10) {
                // create the message_status table for version 10
                db.execSQL(IMMessageStatusDAO.createMessageStatusTbl());
            }

            if (oldVersion < 11) {
                // upgrading to version 11
                IMChatDAO.addProfileIdAndChatType(db);
            }

            if (oldVersion < 12) {
                // upgrading to version 12
                IMChatDAO.addAvatarRelatedFields(db);
            }

            if (oldVersion < 13) {
                // upgrading to version 13
                IMChatDAO.addFetchStateField(db);
            }

            // Records that version 14 was crossed. The chat-state update it triggers is deferred
            // until after the version 19 step.
            boolean needToUpdateChatAsReadyWhenUpgrading = false;
            if (oldVersion < 14) {
                // upgrading to version 14
                db.execSQL(IMParticipantInfoDAO.createParticipantInfoTable());
                // The first-install time is saved only when upgrading across version 14, never in
                // onCreate.
                SettingsManager.getInstance().saveString("first_install_time_key",
                        String.valueOf(System.currentTimeMillis()));
                needToUpdateChatAsReadyWhenUpgrading = true;
            }

            if (oldVersion < 15) {
                // upgrading to version 15
                IMMessageDAO.addEditStateField(db);
            }

            if (oldVersion < 16) {
                // upgrading to version 16
                IMMessageDAO.addMessageType(db);
            }

            if (oldVersion < 17) {
                // upgrading to version 17
                IMChatDAO.addChatArchiveIdField(db);
            }

            if (oldVersion < 18) {
                // upgrading to version 18
                IMChatDAO.addIsPrivateChatField(db);
            }

            if (oldVersion < 19) {
                // The active user id is read once and passed to the addUserId migrations of all
                // three tables.
                long activeUserId = UserDao.getInstance().getActiveUserId();
                // Migrating to version 19.
                IMChatDAO.addUserId(db, activeUserId);
                IMMessageDAO.addUserId(db, activeUserId);
                IMMessageStatusDAO.addUserId(db, activeUserId);
            }

            // IMPORTANT: This should be done after upgrading to new version.
            if (needToUpdateChatAsReadyWhenUpgrading) {
                IMChatDAO.updateAllChatStateToReady(db);
            }

            if (oldVersion < 20) {
                // Migrating to version 20.
                IMChatDAO.addJoinedAndActivatedField(db);
            }

            if (oldVersion < 21) {
                IMChatDAO.addChatUser(db);
                IMMessageDAO.addUserJIDFields(db);
            }
        }

    }

    /**
     * An helper class which actually manages the creation and upgrade of
     * DATABASE which is encrypted with SqlCipher
     */
    protected static class EncDatabaseWrapper extends net.zetetic.database.sqlcipher.SQLiteOpenHelper {

        protected EncDatabaseWrapper(Context context, String name, String password) {

            // The password goes both to the helper and to the SqlCipherDatabaseHook. The version
            // is the shared DATABASE_VERSION, and the final flag enables write-ahead logging.
            super(context, name, password, null, DATABASE_VERSION, 0, null,
                    new SqlCipherDatabaseHook(password), true);
        }

        @Override
        public void onCreate(net.zetetic.database.sqlcipher.SQLiteDatabase db) {

            // Same schema as the plain helper's onCreate; the two bodies must stay in sync for new
            // installs to match.
            db.execSQL(IMChatDAO.createChatTable());
            db.execSQL(IMMessageDAO.createMessageTable());
            db.execSQL(IMMessageStatusDAO.createMessageStatusTbl());
            db.execSQL(IMParticipantInfoDAO.createParticipantInfoTable());
            db.execSQL("CREATE INDEX IF NOT EXISTS MessageIdx ON Message(msgID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS message_status_idx ON message_status(msgID);");
            db.execSQL("CREATE INDEX IF NOT EXISTS ChatIdx ON Chat(chatID);");
        }

        @Override
        public void onUpgrade(net.zetetic.database.sqlcipher.SQLiteDatabase db, int oldVersion, int newVersion) {

            // This upgrade path begins at version 15. A stored version below 15 would run only the
            // steps from 15 onward, skipping 2 through 14.
            if (oldVersion < 15) {
                // upgrading to version 15
                IMMessageDAO.addEditStateField(db);
            }

            if (oldVersion < 16) {
                // upgrading to version 16
                IMMessageDAO.addMessageType(db);
            }

            if (oldVersion < 17) {
                // upgrading to version 17
                IMChatDAO.addChatArchiveIdField(db);
            }

            if (oldVersion < 18) {
                // upgrading to version 18
                IMChatDAO.addIsPrivateChatField(db);
            }

            // Unlike the plain helper, this path has no deferred chat-state update after this
            // step.
            if (oldVersion < 19) {
                // Migrating to version 19.
                long activeUserId = UserDao.getInstance().getActiveUserId();
                IMChatDAO.addUserId(db, activeUserId);
                IMMessageDAO.addUserId(db, activeUserId);
                IMMessageStatusDAO.addUserId(db, activeUserId);
            }

            if (oldVersion < 20) {
                IMChatDAO.addJoinedAndActivatedField(db);
            }

            // Highest step; it matches DATABASE_VERSION 21, so the next bump adds a block after
            // this one.
            if (oldVersion < 21) {
                IMChatDAO.addChatUser(db);
                IMMessageDAO.addUserJIDFields(db);
            }
        }
    }
}
