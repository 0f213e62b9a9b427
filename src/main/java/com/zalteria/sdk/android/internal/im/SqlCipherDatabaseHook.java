package com.zalteria.sdk.android.internal.im;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;

public class SqlCipherDatabaseHook implements SQLiteDatabaseHook {
    String password;
    SqlCipherDatabaseHook(String password){
        this.password = password;
    }

    public void preKey(SQLiteConnection database){}
    /**
     * Runs after the key is applied, so a database in an older SQLCipher format is migrated to the
     * current format when it is opened.
     */
    public void postKey(SQLiteConnection database){
        database.executeRaw("PRAGMA cipher_migrate;", null, null);
    }
}
