/*
 * Stand-in for SQLCipher for Android's SupportOpenHelperFactory, the one SQLCipher class that
 * VaultManager uses. SQLCipher does not run on a JVM; this factory does the real SQLite work through
 * androidx.sqlite's FrameworkSQLiteOpenHelperFactory (the platform SQLite, native under Robolectric)
 * and keeps what the vault relies on from SQLCipher's keying: the file is keyed when it is first
 * opened, a missing or zero-length file opens as a new database under the given key, and a wrong
 * key fails on the first read (in getWritableDatabase/getReadableDatabase, never when Room builds the
 * database) with SQLiteException "file is not a database". The file is not encrypted. The key check
 * lives inside the database file, in the header's application_id (a 32-bit digest of the key),
 * because vault files are moved and copied whole; Room does not use that header field.
 */
package net.zetetic.database.sqlcipher

import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import java.nio.ByteBuffer
import java.security.MessageDigest

/** Opens databases keyed with [password] (SQLCipher's raw passphrase bytes). */
class SupportOpenHelperFactory(password: ByteArray) : SupportSQLiteOpenHelper.Factory {

    /** The key's mark stored in the file; never 0, which stands for a file no key was set on. */
    private val keyMark: Int =
        ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(password)).int.let { if (it == 0) 1 else it }

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val keyed = SupportSQLiteOpenHelper.Configuration(
            configuration.context,
            configuration.name,
            KeyCheckingCallback(configuration.callback, keyMark),
            configuration.useNoBackupDirectory,
            configuration.allowDataLossOnRecovery,
        )
        return FrameworkSQLiteOpenHelperFactory().create(keyed)
    }

    /**
     * Passes every callback on to Room's, after checking the key in onConfigure, which runs as the
     * file is opened and before anything else reads it.
     */
    private class KeyCheckingCallback(
        private val delegate: SupportSQLiteOpenHelper.Callback,
        private val keyMark: Int,
    ) : SupportSQLiteOpenHelper.Callback(delegate.version) {

        override fun onConfigure(db: SupportSQLiteDatabase) {
            val stored = db.query("PRAGMA application_id").use { if (it.moveToFirst()) it.getInt(0) else 0 }
            when {
                // A new database (nothing in it but the platform's locale table) takes this key.
                stored == 0 && isEmpty(db) -> db.execSQL("PRAGMA application_id = $keyMark")
                // Another key, or a file that was never keyed: SQLCipher cannot read its first page.
                stored != keyMark -> throw SQLiteException("file is not a database")
            }
            delegate.onConfigure(db)
        }

        private fun isEmpty(db: SupportSQLiteDatabase): Boolean =
            db.query("SELECT count(*) FROM sqlite_master WHERE name != 'android_metadata'")
                .use { it.moveToFirst() && it.getLong(0) == 0L }

        override fun onCreate(db: SupportSQLiteDatabase) = delegate.onCreate(db)
        override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
            delegate.onUpgrade(db, oldVersion, newVersion)
        override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
            delegate.onDowngrade(db, oldVersion, newVersion)
        override fun onOpen(db: SupportSQLiteDatabase) = delegate.onOpen(db)
        override fun onCorruption(db: SupportSQLiteDatabase) = delegate.onCorruption(db)
    }
}
