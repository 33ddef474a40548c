/*
 * Stand-in for SQLCipher's native library (libsqlcipher.so), which exists only for Android devices.
 * VaultManager calls System.loadLibrary("sqlcipher") before it opens a vault; on a JVM this empty
 * library satisfies that call. The build compiles it into target/native, which the tests' and the
 * start's java.library.path name. The database work itself is done by the stand-in
 * net.zetetic.database.sqlcipher.SupportOpenHelperFactory over the platform's SQLite.
 */
