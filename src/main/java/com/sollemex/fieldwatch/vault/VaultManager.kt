/*
 * Keeps one encrypted SQLCipher vault open through Room, tracks which vault file is active in
 * shared preferences, and handles creating, unlocking, locking and replacing it. Backup imports
 * happen in two steps: stageLegacyImport or stagePortable writes a temporary database next to the
 * live one and runs integrity checks on it, then commitStaged swaps it in through VaultFileSwap
 * and keeps a copy of the previous vault. All of this shares the currentDatabase and closing
 * fields. Most suspend entry points await closing first, so a background close from lock finishes
 * before any file is opened or replaced. Shared preferences also hold the failed-attempt counter
 * and the registry of kept copies.
 */
package com.sollemex.fieldwatch.vault

import android.content.Context
import android.database.Cursor
import androidx.room.Room
import androidx.room.RoomDatabase
import com.sollemex.fieldwatch.data.AccessEvent
import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.data.DefaultChecklist
import com.sollemex.fieldwatch.data.MIGRATION_1_2
import com.sollemex.fieldwatch.data.MIGRATION_2_3
import com.sollemex.fieldwatch.data.MIGRATION_3_4
import com.sollemex.fieldwatch.data.MIGRATION_4_5
import com.sollemex.fieldwatch.field.PortableData
import com.sollemex.fieldwatch.field.PortableDataCodec
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

object VaultManager {

    private const val DB_FILE_NAME = "fieldwatch.db"
    private const val PREFS_NAME = "fieldwatch_prefs"
    private const val KEY_VAULT_INITIALIZED = "vault_initialized"
    private const val KEY_FAILED_ATTEMPTS = "failed_unlock_attempts"
    private const val KEY_KEPT_COPIES = "kept_before_restore"
    /**
     * Staged backups shorter than this many bytes are rejected as not being a backup before any
     * decryption is tried.
     */
    private const val MIN_BACKUP_BYTES = 4096L

    /**
     * The same pattern filters the recorded active name, the names from databaseList and the
     * kept-copy registry entries.
     */
    internal val vaultNamePattern = PreImportCopies.VAULT_NAME

    private fun activeName(context: Context): String {
        val recorded = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("active_vault", DB_FILE_NAME)
        // A missing name, or one that fails the vault pattern, falls back to DB_FILE_NAME, so only
        // a pattern-matching name is ever resolved to a database path.
        return recorded?.takeIf(vaultNamePattern::matches) ?: DB_FILE_NAME
    }

    /** Resolves against the databases directory itself. */
    fun databaseFile(context: Context): File = context.getDatabasePath(activeName(context))

    /** Database names matching the vault pattern, sorted. */
    fun availableVaults(context: Context): List<String> =
        context.databaseList().filter(vaultNamePattern::matches).sorted()

    /** Persists the selected vault after any pending close has finished. */
    suspend fun selectVault(context: Context, name: String) {
        // Only names of existing vault databases are accepted; anything else throws
        // IllegalArgumentException before any state changes.
        require(name in availableVaults(context)) { "Vault not found." }
        closing?.await()
        // The current connection is closed so that the next open uses the newly selected file.
        forgetOpenDatabase()
        val committed = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("active_vault", name).commit()
        // commit writes synchronously; if it returns false, IllegalStateException is thrown after
        // the old connection has already been closed.
        check(committed)
    }

    /**
     * Points the active vault at a fresh name and creates it there. If creation fails, the
     * previous active pointer is restored.
     */
    suspend fun startSeparateVault(context: Context) {
        closing?.await()
        forgetOpenDatabase()
        val previous = activeName(context)
        val replacement = "fieldwatch-${UUID.randomUUID()}.db"
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The pointer must be written before creation, because createVault resolves its target
        // through activeName.
        check(prefs.edit().putString("active_vault", replacement).commit())
        try {
            createWithDevice(context)
        } catch (failure: Exception) {
            // Closes any connection the failed creation may have left installed, then points back
            // at the previous vault before rethrowing.
            forgetOpenDatabase()
            prefs.edit().putString("active_vault", previous).commit()
            throw failure
        }
    }

    fun vaultExists(context: Context): Boolean = databaseFile(context).exists()

    /** Records that a vault has been set up on this device. */
    fun markVaultInitialized(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_VAULT_INITIALIZED, true)
            .apply()
    }

    /**
     * Validates a legacy passphrase backup against an app-private staging file. The current
     * vault stays in place until [commitStaged] succeeds.
     */
    suspend fun stageLegacyImport(
        context: Context,
        passphrase: String,
        input: InputStream,
    ): StagedVault {
        closing?.await()
        // Checked before any file is created, so an empty passphrase leaves nothing to clean up.
        if (passphrase.isEmpty()) throw VaultUnlockException("Backup passphrase is required.")
        val directory = databaseFile(context).parentFile
            ?: throw IOException("Database directory is unavailable.")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Could not create the database directory.")
        }
        // Clears leftover .import and .restore files, and their sidecars, from earlier staging
        // runs that never finished.
        removeAbandonedStaging(directory)
        // The prefix and suffix match what removeAbandonedStaging deletes, so a crash here is
        // cleaned up on the next staging run.
        val staged = File.createTempFile("fieldwatch-", ".import", directory)
        val transaction = StagedVault(staged, passphrase)
        try {
            staged.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var copied = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // A zero-length read is not end of stream, so the loop reads again.
                    if (read == 0) continue
                    copied += read
                    // The total is checked before the chunk is written, so at most 64 MB reaches
                    // disk; the IllegalArgumentException falls into the catch below, which deletes
                    // the staging file.
                    require(copied <= 67_108_864L) {
                        "Encrypted backup exceeds 64 MB."
                    }
                    output.write(buffer, 0, read)
                }
                // Forces the copied bytes to storage before the file is opened as a database.
                output.fd.sync()
            }
            if (staged.length() < MIN_BACKUP_BYTES) {
                throw VaultUnlockException("The selected file is not a Field Watch backup.")
            }
            // Opens the staged copy with the passphrase and runs both integrity checks; any
            // failure becomes VaultUnlockException.
            validateImportedVault(context, staged, passphrase)
            return transaction
        } catch (failure: Throwable) {
            transaction.discard()
            throw failure
        }
    }

    /**
     * Keeps a copy of the current vault, then moves the validated staging database into the
     * live path and saves its key. Returns the name of the kept copy, or null when there was no
     * live vault to keep.
     */
    suspend fun commitStaged(context: Context, staged: StagedVault): String? {
        closing?.await()
        val live = databaseFile(context)
        try {
            // The live connection must be closed before its file can be replaced.
            forgetOpenDatabase()
            listOf("-wal", "-journal").forEach { suffix ->
                if (File("${live.path}$suffix").length() > 0L) {
                    // A non-empty journal or WAL means the current vault still has pending recovery.
                    throw IOException("The current vault needs recovery before a backup can be imported. Unlock it first.")
                }
            }
            // Passes two callbacks: one that keeps the current vault and returns the kept name,
            // and one that saves the staged key as the device key.
            val keptName = VaultFileSwap.replaceKeepingCurrent(
                staged.file,
                live,
                { keepCurrentVault(context, it) },
                { DeviceVaultKey.save(context, staged.secret) },
            )
            // Removes sidecar files left at the live path after the swap.
            deleteSidecarsBestEffort(live)
            markVaultInitialized(context)
            return keptName
        } finally {
            // Runs whether or not the swap succeeded, so a StagedVault cannot be committed twice.
            staged.discard()
        }
    }

    private fun removeAbandonedStaging(directory: File) {
        // listFiles returns null when the directory cannot be read; in that case nothing is
        // removed.
        directory.listFiles()?.forEach { candidate ->
            if (candidate.name.startsWith("fieldwatch-") &&
                (candidate.name.endsWith(".import") || candidate.name.endsWith(".restore"))
            ) {
                candidate.delete()
                deleteSidecarsBestEffort(candidate)
            }
        }
    }

    /**
     * SupervisorJob keeps one failed close from cancelling the scope or other pending closes.
     */
    private val closeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The currently unlocked vault. */
    @Volatile
    private var currentDatabase: AppDatabase? = null

    /** Pending close of the most recently locked connection. */
    @Volatile
    private var closing: Deferred<Unit>? = null

    val database: AppDatabase? get() = currentDatabase

    fun isUnlocked(): Boolean = currentDatabase != null

    suspend fun awaitClosed() {
        closing?.await()
    }

    /** Opens with the device-held key, falling back to the previous key if that fails. */
    suspend fun openWithDevice(context: Context): AppDatabase {
        // If unlocking with the current key throws VaultUnlockException, the previous key is
        // tried. When that works, the previous key becomes the saved key again. Each failed
        // unlockVault adds one to the failed-attempt counter.
        val current = DeviceVaultKey.read(context)
        val database = try {
            unlockVault(context, current)
        } catch (failure: VaultUnlockException) {
            // With no previous key, the original unlock failure is rethrown unchanged.
            val previous = DeviceVaultKey.readPrevious(context) ?: throw failure
            unlockVault(context, previous).also { DeviceVaultKey.save(context, previous) }
        }
        // Reached only after one of the two keys has actually opened the vault.
        DeviceVaultKey.markVerified(context)
        return database
    }

    /**
     * The new key is saved before creation and marked verified only once the vault has been
     * created with it.
     */
    suspend fun createWithDevice(context: Context) {
        val secret = DeviceVaultKey.randomSecret()
        // Saved before createVault, so a vault that is created always has its key stored;
        // markVerified runs only after creation succeeds.
        DeviceVaultKey.save(context, secret)
        createVault(context, secret)
        DeviceVaultKey.markVerified(context)
    }

    /**
     * A legacy vault must unlock with its passphrase before that passphrase is stored as the
     * device key.
     */
    suspend fun enableDeviceAccess(context: Context, legacyPassphrase: String) {
        // Throws if the passphrase does not open the vault, so a wrong passphrase is never stored.
        unlockVault(context, legacyPassphrase)
        DeviceVaultKey.save(context, legacyPassphrase)
        DeviceVaultKey.markVerified(context)
    }

    /** Exports the backup tables as portable data. */
    fun exportPortable(db: AppDatabase): ByteArray {
        // The transaction gives every table the same consistent snapshot; nothing is written
        // inside it.
        val sqlite = db.openHelper.writableDatabase
        sqlite.beginTransaction()
        try {
            // The row budget counts rows across all tables.
            var totalRows = 0
            // Each table is read in id order. Column 0 is read as the row id, so every spec has to
            // list its id column first.
            val tables = PortableDataCodec.backupSpecs.associate { table ->
                table.name to sqlite.query(
                    "SELECT ${table.columns.joinToString(",")} FROM ${table.name} ORDER BY id",
                ).use { cursor ->
                    buildList {
                        while (cursor.moveToNext()) {
                            val id = cursor.getLong(0)
                            add(table.columns.indices.map { index ->
                                when (cursor.getType(index)) {
                                    Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                    Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
                                    Cursor.FIELD_TYPE_NULL -> null
                                    else -> error("Unsupported backup field ${table.columns[index]} in ${table.name} record $id.")
                                }
                            })
                            // The counter is not reset between tables: three rows in the first
                            // table and two in the second bring it to five.
                            totalRows++
                            // Reject as soon as the budget is exceeded, before reading further rows.
                            PortableDataCodec.requireRowBudget(table.name, totalRows, id)
                        }
                    }
                }
            }
            val encoded = PortableDataCodec.encode(PortableData(false, tables))
            // Marking the read-only transaction successful commits nothing; it only ends the
            // transaction normally.
            sqlite.setTransactionSuccessful()
            return encoded
        } finally {
            sqlite.endTransaction()
        }
    }

    /**
     * Stages a compatible portable vault under a fresh device key. Validation of both JSON and
     * SQLCipher completes before any existing vault or preference is replaced.
     */
    suspend fun stagePortable(context: Context, data: PortableData): StagedVault {
        // Resource packs are refused here, before any validation or file work.
        require(!data.resourcePack) { "Use Resources to import a resource pack." }
        // The data is validated before a staging file exists, so malformed data leaves no file
        // behind.
        PortableDataCodec.validate(data)

        closing?.await()
        val directory = checkNotNull(databaseFile(context).parentFile) { "Database directory unavailable." }
        check(directory.exists() || directory.mkdirs()) { "Could not create database directory." }
        removeAbandonedStaging(directory)
        val candidate = File.createTempFile("fieldwatch-", ".restore", directory)
        // The staged vault gets a new random key of its own; commitStaged later saves that key as
        // the device key.
        val key = DeviceVaultKey.randomSecret()
        val transaction = StagedVault(candidate, key)
        try {
            val db = openDatabaseAt(context, candidate, key)
            try {
                // The read forces Room to open the empty temporary file and create its schema
                // before the raw SQL runs.
                db.checklistDao().count()
                val sqlite = db.openHelper.writableDatabase
                sqlite.beginTransaction()
                try {
                    PortableDataCodec.backupSpecs.forEach { table ->
                        sqlite.execSQL("DELETE FROM ${table.name}")
                        // getValue throws NoSuchElementException if the data lacks a table that
                        // backupSpecs lists.
                        data.tables.getValue(table.name).forEach { row ->
                            sqlite.execSQL(
                                "INSERT INTO ${table.name} (${table.columns.joinToString(",")}) " +
                                    "VALUES (${table.columns.joinToString(",") { "?" }})",
                                row.toTypedArray(),
                            )
                        }
                    }
                    sqlite.setTransactionSuccessful()
                } finally {
                    sqlite.endTransaction()
                }
            } finally {
                // The connection is closed here because validateImportedVault reopens the same
                // file with its own connection.
                db.close()
            }
            validateImportedVault(context, candidate, key)
            return transaction
        } catch (failure: Throwable) {
            transaction.discard()
            throw failure
        }
    }

    suspend fun restorePortable(context: Context, data: PortableData): String? {
        // Validate/stage first so a malformed import cannot discard the previous key or database.
        val staged = stagePortable(context, data)
        return commitStaged(context, staged)
    }

    /** Kept names with the time their protected copy was taken. */
    fun keptBeforeRestore(context: Context): Map<String, Long> =
        keptRegistry(context).read().associate { it.name to it.keptAtMillis }

    /**
     * The kept copy is made in the live file's directory, and PrefsKeySlots carries that vault's
     * key preferences along with it.
     */
    private fun keepCurrentVault(context: Context, live: File): String? {
        val directory = live.parentFile ?: throw IOException("Database directory is unavailable.")
        return PreImportCopies(directory, PrefsKeySlots(context), keptRegistry(context)).keep(live)
    }

    /** Stored in preferences as `epochMillis vaultname.db` lines. */
    private fun keptRegistry(context: Context) = object : PreImportCopies.Registry {
        private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        override fun read(): List<PreImportCopies.Entry> =
            preferences.getString(KEY_KEPT_COPIES, "").orEmpty()
                .lineSequence()
                .mapNotNull { line ->
                    val parts = line.split(' ', limit = 2)
                    if (parts.size != 2) return@mapNotNull null
                    val timestamp = parts[0].toLongOrNull() ?: return@mapNotNull null
                    PreImportCopies.Entry(parts[1], timestamp)
                        .takeIf { vaultNamePattern.matches(it.name) }
                }
                .toList()

        override fun write(entries: List<PreImportCopies.Entry>) {
            val serialized = entries.joinToString("\n") { "${it.keptAtMillis} ${it.name}" }
            // commit is synchronous, so a failed write stops the swap before anything is replaced.
            if (!preferences.edit().putString(KEY_KEPT_COPIES, serialized).commit()) {
                throw IOException("Could not record the kept vault. Nothing was replaced.")
            }
        }
    }

    /**
     * Closes the connection synchronously and does not wait for a pending close from lock.
     */
    fun forgetOpenDatabase() {
        currentDatabase?.close()
        currentDatabase = null
    }

    suspend fun createVault(
        context: Context,
        passphrase: String,
    ): AppDatabase {
        closing?.await()
        // Refuses to overwrite any existing file at the active path.
        check(!vaultExists(context)) {
            "A vault already exists. Open or restore it; it will not be overwritten."
        }
        val database = openDatabase(context, passphrase)
        // Every new vault starts with the default checklist and a VAULT_CREATED event.
        try {
            database.checklistDao().insertAll(DefaultChecklist.items())
            database.accessEventDao().insert(
                AccessEvent(type = "VAULT_CREATED", timestampMillis = System.currentTimeMillis())
            )
        } catch (failure: Exception) {
            // A vault that could not be set up is closed and removed, so it can be created again.
            database.close()
            databaseFile(context).delete()
            deleteSidecarsBestEffort(databaseFile(context))
            throw failure
        }
        markVaultInitialized(context)
        install(database)
        return database
    }

    suspend fun unlockVault(
        context: Context,
        passphrase: String,
    ): AppDatabase {
        closing?.await()

        val database = openDatabase(context, passphrase)
        try {
            // Verifies the key by reading from the vault.
            database.checklistDao().count()
        } catch (failure: Exception) {
            database.close()
            // Only key or read failures are counted here; a failure while opening the database
            // propagates without being counted.
            recordFailedAttempt(context)
            throw VaultUnlockException(
                "Could not open this vault. Check its access method or restore a known-good backup. The file is unchanged.",
                failure,
            )
        }

        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val failedAttempts = preferences.getInt(KEY_FAILED_ATTEMPTS, 0)
        val now = System.currentTimeMillis()
        // Failures since the last success are written as one summary event into the newly unlocked
        // vault, and the counter is then reset. apply writes the reset asynchronously.
        if (failedAttempts > 0) {
            database.accessEventDao().insert(
                AccessEvent(
                    type = "FAILED_ATTEMPTS_SUMMARY",
                    timestampMillis = now,
                    count = failedAttempts,
                )
            )
            preferences.edit().putInt(KEY_FAILED_ATTEMPTS, 0).apply()
        }
        database.accessEventDao().insert(
            AccessEvent(type = "UNLOCK_SUCCESS", timestampMillis = now)
        )
        // Installing closes any other connection that was open before.
        install(database)
        return database
    }

    private suspend fun install(db: AppDatabase) {
        val previous = currentDatabase
        currentDatabase = db
        // The identity check keeps the same instance from being logged as locked and closed.
        if (previous != null && previous !== db) {
            try {
                // The LOCK event is written through the old connection. If that fails, the error
                // is swallowed so the new connection stays installed.
                previous.accessEventDao().insert(
                    AccessEvent(type = "LOCK", timestampMillis = System.currentTimeMillis())
                )
            } catch (ignored: Exception) {
                // The accepted replacement has priority; the retired connection must close.
            } finally {
                previous.close()
            }
        }
    }

    /**
     * Clears the clipboard and detaches the open vault, then records a LOCK event and closes
     * the connection in the background.
     */
    fun lock(context: Context, beforeClose: (suspend (AppDatabase) -> Unit)? = null) {
        val application = context.applicationContext
        // The clipboard is cleared before anything else, even when no vault is open.
        ClipboardBleach.clear(application)
        val previous = currentDatabase
        // Cleared synchronously, so isUnlocked returns false at once even though closing happens
        // later on the IO dispatcher.
        currentDatabase = null
        previous?.let { database ->
            closing = closeScope.async {
                try {
                    // The caller's hook runs on the still-open connection before the LOCK event.
                    // Errors from either are swallowed, and the connection is closed regardless.
                    beforeClose?.invoke(database)
                    database.accessEventDao().insert(
                        AccessEvent(type = "LOCK", timestampMillis = System.currentTimeMillis()),
                    )
                } catch (ignored: Exception) {
                    // Best effort; the connection is closed regardless.
                } finally {
                    database.close()
                }
            }
        }
    }

    private fun recordFailedAttempt(context: Context) {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Adds one per counted failure; unlockVault resets the counter after the next success.
        val next = preferences.getInt(KEY_FAILED_ATTEMPTS, 0) + 1
        preferences.edit().putInt(KEY_FAILED_ATTEMPTS, next).apply()
    }

    private fun openDatabase(context: Context, passphrase: String): AppDatabase =
        openDatabaseAt(context, databaseFile(context), passphrase)

    private fun openDatabaseAt(context: Context, file: File, passphrase: String): AppDatabase {
        ensureNativeLibraryLoaded()
        // The passphrase string is passed to SQLCipher as its UTF-8 bytes.
        val passphraseBytes = passphrase.toByteArray(StandardCharsets.UTF_8)
        val factory = SupportOpenHelperFactory(passphraseBytes)
        return Room.databaseBuilder(
            context.applicationContext,
            AppDatabase::class.java,
            file.absolutePath,
        )
            .openHelperFactory(factory)
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
            .build()
    }

    private suspend fun validateImportedVault(context: Context, file: File, passphrase: String) {
        val database = openDatabaseAt(context, file, passphrase)
        try {
            // A wrong key shows up here as a failure on the first read.
            database.checklistDao().count()
            val sqlite = database.openHelper.writableDatabase
            // Any row returned by cipher_integrity_check counts as a failure.
            sqlite.query("PRAGMA cipher_integrity_check").use { cursor ->
                if (cursor.moveToFirst()) throw IOException("Encrypted backup integrity check failed.")
            }
            sqlite.query("PRAGMA integrity_check").use { cursor ->
                if (!cursor.moveToFirst() || cursor.getString(0) != "ok" || cursor.moveToNext()) {
                    throw IOException("Backup database integrity check failed.")
                }
            }
        } catch (failure: Exception) {
            // Every failure, including a wrong key, is reported the same way as
            // VaultUnlockException.
            throw VaultUnlockException("Incorrect passphrase or invalid backup.", failure)
        } finally {
            database.close()
            // The check leaves no sidecar files beside the checked file, whether it passed or
            // failed.
            deleteSidecarsBestEffort(file)
        }
    }

    private fun deleteSidecars(file: File) {
        listOf("-wal", "-shm", "-journal").forEach { suffix ->
            Files.deleteIfExists(File("${file.path}$suffix").toPath())
        }
    }

    private fun deleteSidecarsBestEffort(file: File) {
        // Sidecar removal is best effort; failures are ignored.
        runCatching { deleteSidecars(file) }
    }

    /**
     * Copies one vault's key preferences into another's. The target is cleared first, so no stale
     * entries survive. Set values keep only their String elements, and values of other types are
     * skipped.
     */
    private class PrefsKeySlots(private val context: Context) : PreImportCopies.KeySlots {
        override fun copy(fromVault: String, toVault: String) {
            val source = context.getSharedPreferences(DeviceVaultKey.prefsName(fromVault), Context.MODE_PRIVATE).all
            val target = context.getSharedPreferences(DeviceVaultKey.prefsName(toVault), Context.MODE_PRIVATE)
                .edit().clear()
            for ((key, value) in source) {
                when (value) {
                    is String -> target.putString(key, value)
                    is Boolean -> target.putBoolean(key, value)
                    is Int -> target.putInt(key, value)
                    is Long -> target.putLong(key, value)
                    is Float -> target.putFloat(key, value)
                    is Set<*> -> target.putStringSet(key, value.filterIsInstance<String>().toSet())
                }
            }
            // The copy is committed synchronously, and a failed commit stops the swap before
            // anything is replaced.
            if (!target.commit()) {
                throw IOException("Could not keep the current vault's device access. Nothing was replaced.")
            }
        }

        override fun delete(vault: String) {
            context.deleteSharedPreferences(DeviceVaultKey.prefsName(vault))
        }
    }

    @Volatile
    private var loadedNativeLibrary = false

    @Synchronized
    private fun ensureNativeLibraryLoaded() {
        // Together with @Synchronized, the flag makes the native library load at most once, before
        // the first SQLCipher open.
        if (!loadedNativeLibrary) {
            System.loadLibrary("sqlcipher")
            loadedNativeLibrary = true
        }
    }

    /** A staged encrypted database with its key; callers must discard it when it is not committed. */
    class StagedVault internal constructor(internal val file: File, internal val secret: String) {
        /**
         * Deletes the staged file and then its sidecars; it is used by both the staging methods
         * and commitStaged.
         */
        fun discard() {
            file.delete()
            deleteSidecarsBestEffort(file)
        }
    }
}
