/*
 * Keeps one process-wide SQLite database for the SDK's local data and manages its schema across
 * releases. initDataBase must run first with a Context; it builds the single instance, whose
 * constructor opens the database through DatabaseWrapper, and getInstance then hands that instance
 * out. Opening the database makes Android's helper call onCreate for a new file, or onUpgrade when
 * the stored version is below DATABASE_VERSION. deleteAllTable works on the same instance to wipe
 * data from every table while keeping the schema.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalteria.sdk.android.ZKCallLog;
import com.zalteria.sdk.android.internal.block.BlockUserDAO;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.innerapi.model.User;
import com.zalteria.sdk.android.internal.main.dao.AddressBookContactsDAO;
import com.zalteria.sdk.android.internal.main.dao.CallLogDAO;
import com.zalteria.sdk.android.internal.main.dao.CallSubLogDAO;
import com.zalteria.sdk.android.internal.main.dao.ContactGroupIdentifiersTable;
import com.zalteria.sdk.android.internal.main.dao.ContactGroupTable;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.DestinationRatesDAO;
import com.zalteria.sdk.android.internal.main.dao.PendingInvitationItemDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileContactRelDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.dao.UserDao;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;

public class ZKSDKDataManager extends ZKDBManager
{
  /**
   * Set only by initDataBase; nothing in this class clears it.
   */
  private static ZKSDKDataManager mInstance;

  /**
   * Raising this makes the helper call onUpgrade on existing installs, so each new step needs a
   * matching oldVersion check at the end of onUpgrade and the same change in onCreate.
   */
  private static final int DATABASE_VERSION = 23;
  private static final String DATABASE_NAME = "sdk_data.db";

  private ZKSDKDataManager(Context context)
  {
    // Opens a database only when none is held yet; getWritableDatabase is what triggers onCreate
    // or onUpgrade.
    if (mDatabase == null)
      mDatabase = new DatabaseWrapper(context).getWritableDatabase();
  }

  public static ZKSDKDataManager getInstance()
  {
    // Throws instead of returning null, so a caller that skipped initDataBase fails right away.
    if (mInstance == null)
    {
      throw new RuntimeException("Must run initDataBase(Application application) before an instance can be obtained");
    }

    return mInstance;
  }

  public static void initDataBase(Context context)
  {
    // Only the first call creates the instance; later calls, even with another Context, leave it
    // unchanged.
    if (null == mInstance)
    {
      mInstance = new ZKSDKDataManager(context);
    }
  }

  public static void deleteAllTable()
  {
    // Does nothing before initialization or when no database is open.
    if((mInstance == null) || (mInstance.mDatabase == null))
      return;

    // Each call passes no selection, asking for all rows of the table; the tables themselves are
    // not dropped.
    mInstance.delete("call_logs", null, null);
    mInstance.delete("destination_rates", null, null);
    mInstance.delete("contact_group", null, null);
    mInstance.delete("zalteria_connections", null, null);
    mInstance.delete("call_sub_logs", null, null);
    mInstance.delete("contact_group_identifiers", null, null);
    mInstance.delete("pending_invitation", null, null);
    mInstance.delete("contact_image_queue", null, null);
    mInstance.delete("blocked_users", null, null);

    mInstance.delete("zk_user", null, null);
    mInstance.delete("addressbook_contacts_v2", null, null);
    mInstance.delete("profile_contact_rel_table_v1", null, null);
    mInstance.delete("Profile", null, null);

  }

  private static class DatabaseWrapper extends SQLiteOpenHelper
  {
    public DatabaseWrapper(Context context)
    {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only for a database file that does not exist yet, so it must build the full current
     * schema by itself; a fresh install never passes through onUpgrade, so any table or column
     * added there has to be created here too.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
      db.execSQL(CallLogDAO.createCallLogTable());
      db.execSQL(DestinationRatesDAO.createDestinationRatesTable());
      db.execSQL(ContactGroupTable.createContactGroupTable());
      db.execSQL(ZalteriaConnectionDAO.getCreateTableString());
      db.execSQL(CallSubLogDAO.createCallSubLogTable());
      db.execSQL(ContactGroupIdentifiersTable.getCreateTableString());
      db.execSQL(PendingInvitationItemDAO.createPendingInvitationTable());
      db.execSQL(ContactImageQueueDAO.getInstance().getCreateImageQueueTable());
      db.execSQL(BlockUserDAO.createBlockUserTable());
      db.execSQL(UserDao.getCreateUserTableQuery());
      db.execSQL(ProfileDAO.getCreateProfileTableQuery());
      db.execSQL(ProfileContactRelDAO.createProfileContactRelTable());
      db.execSQL(AddressBookContactsDAO.getCreateTableString());
      db.execSQL(ProfileContactRelDAO.createProfileContactRelTable());

    }

    /**
     * Steps are not exclusive: every block whose threshold is above oldVersion runs, in file
     * order, so an install at version 19 runs the blocks for 20, 21, 22 and 23 in turn. Later
     * steps depend on earlier ones, for example the version 20 step calls addUserId on tables that
     * older steps created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      if(oldVersion < 2)
      {
        db.execSQL(ContactGroupTable.createContactGroupTable());
        db.execSQL(ContactGroupIdentifiersTable.getCreateTableString());
      }
      if(oldVersion < 4){
        // Dropping before recreating discards any rows in contact_group_identifiers.
        String sql = "DROP TABLE IF EXISTS contact_group_identifiers";
        db.execSQL(sql);

        db.execSQL(ContactGroupIdentifiersTable.getCreateTableString());
      }
      if(oldVersion < 5){
        db.execSQL(ZalteriaConnectionDAO.getCreateTableString());

        //Recreate addressbook table.
        db.execSQL(AddressBookContactsDAO.getCreateTableString());
      }
      if(oldVersion < 8){
        db.execSQL(CallSubLogDAO.createCallSubLogTable());
      }
      if(oldVersion < 9){
        db.execSQL(ContactGroupIdentifiersTable.getCreateTableString());

        String sql = "DROP TABLE IF EXISTS contact_group_contacts";
        db.execSQL(sql);
      }
      if(oldVersion < 10){
        String sql = "DROP TABLE IF EXISTS contacts";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS raw_contacts";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS identifiers";
        db.execSQL(sql);

        // call_sub_logs is rebuilt empty here and then refilled from call_logs below.
        sql = "DROP TABLE IF EXISTS call_sub_logs";
        db.execSQL(sql);

        sql = CallSubLogDAO.createCallSubLogTable();
        db.execSQL(sql);

        Cursor callLogsCursor = db.query("call_logs", null, null, null, null, null, null);
        CallLogDAO callLogDAO = CallLogDAO.getInstance();
        if(callLogsCursor != null){
          // Each call_logs row becomes one call_sub_logs row: a log with id 7 and a last duration
          // of 30 gives a sub-log with call_log_id 7 and duration 30, plus its number and
          // timestamp.
          for (int i = 0; i < callLogsCursor.getCount(); i++){
            callLogsCursor.moveToPosition(i);
            ZKCallLog callLog = callLogDAO.readCallLogFromCursor(callLogsCursor);

            final ContentValues values = new ContentValues();

            values.put("call_log_id", callLog.getId());
            values.put("phone_number", callLog.getValue());
            values.put("timestamp", callLog.getTimestamp());
            values.put("duration", callLog.getLastDuration());
            db.insert("call_sub_logs", null, values);
          }
          callLogsCursor.close();
        }
      }
      if (oldVersion < 11) {
        // Dropping and recreating discards all stored connections.
        db.execSQL("DROP TABLE IF EXISTS zalteria_connections");
        db.execSQL(ZalteriaConnectionDAO.getCreateTableString());
      }
      if (oldVersion < 12) {
        // A where clause of "1" is true for every row, so this empties the table.
        db.delete("zalteria_connections", "1", null);
      }
      if(oldVersion < 13){
        CallLogDAO.addUnSeenLogField(db);
      }
      if(oldVersion < 14){
        db.execSQL(PendingInvitationItemDAO.createPendingInvitationTable());
      }
      if(oldVersion < 15){
        CallLogDAO.addProfileId(db);
      }
      if(oldVersion < 16)
          AddressBookContactsDAO.getInstance().deleteAllAddressbookContacts(db);

      if(oldVersion < 17){
        ZalteriaConnectionDAO.addProfileImageToTablet(db);
        db.execSQL(ContactImageQueueDAO.getInstance().getCreateImageQueueTable());
      }
      if(oldVersion < 18){
        CallSubLogDAO.addCallId(db);
      }
      if(oldVersion < 19){
        db.execSQL(BlockUserDAO.createBlockUserTable());
      }

      if(oldVersion < 20){

        db.execSQL(UserDao.getCreateUserTableQuery());
        db.execSQL(ProfileDAO.getCreateProfileTableQuery());
        db.execSQL(AddressBookContactsDAO.getCreateTableString());

        // Added user
        User user = new User();
        // The legacy account is built from values already held by ZKConfigHelper and
        // SettingsManager.
        user.domainName = ZKConfigHelper.getInstance().getDomainName();
        user.domainUserName = ZKConfigHelper.getInstance().getUserName();
        user.domainPassword = ZKConfigHelper.getInstance().getPassword();

        SettingsManager settingsManager = SettingsManager.getInstance();
        user.user = settingsManager.getCustomerId();
        user.customerId = settingsManager.getUsername();
        user.userToken = settingsManager.getUserToken();
        // The row is written through the db handed to onUpgrade, and the returned id is then given
        // to every addUserId call below.
        long userId = UserDao.getInstance().addUserIdInLegacyAccount(db, user);
        CallLogDAO.addUserId(db, userId);
        DestinationRatesDAO.addUserId(db, userId);
        BlockUserDAO.addUserId(db, userId);
        ContactGroupTable.addUserId(db, userId);
        ZalteriaConnectionDAO.addUserId(db, userId);
        CallSubLogDAO.addUserId(db, userId);
        ContactGroupIdentifiersTable.addUserId(db, userId);
        ContactImageQueueDAO.addUserId(db, userId);
      }
      if(oldVersion < 21){
        db.execSQL(ProfileContactRelDAO.createProfileContactRelTable());
      }
      if(oldVersion < 22){
        BlockUserDAO.addVNState(db);
      }
      if(oldVersion < 23){
        ProfileDAO.addEmail(db);
      }
    }
  }
}
