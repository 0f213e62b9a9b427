/*
 * STAND-IN (test/dev only, not product code) for net.zetetic.database.sqlcipher.SQLiteDatabaseHook
 * of the SQLCipher for Android library, whose native code cannot load on a desktop JVM. Part of a
 * stand-in set that delegates to android.database.sqlite without encryption.
 */
package net.zetetic.database.sqlcipher;

/**
 * Callbacks run on each connection the helper opens: preKey before the key would be applied,
 * postKey after it. This stand-in applies no key; both still run, in that order.
 */
public interface SQLiteDatabaseHook {

    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
