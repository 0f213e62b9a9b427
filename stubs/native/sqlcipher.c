/*
 * STAND-IN (test/dev only, not product code) for the native library "sqlcipher" of SQLCipher for
 * Android, which ZKIMDataManager loads with System.loadLibrary("sqlcipher") before it opens the IM
 * database. The stand-in Java classes in stubs/java/net/zetetic/database/sqlcipher/ delegate to
 * android.database.sqlite and need no native code, so this library is empty: it exists only so that
 * the load succeeds.
 */
