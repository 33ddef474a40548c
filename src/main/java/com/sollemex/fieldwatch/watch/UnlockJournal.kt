/*
 * Records each unlock attempt's outcome through a JournalStore that is created on first use and
 * cached. Every write that returns false or throws adds one to a counter in shared preferences,
 * which notSaved reads and resetTrouble clears. The record and rotate methods synchronise on the
 * object, so a write never overlaps closing the store. After rotateAndList closes the store, the
 * next record opens a new one.
 */
package com.sollemex.fieldwatch.watch

import android.content.Context
import java.io.File

/**
 * The on-device record of unlock attempts and whether they succeeded.
 * It is kept only on the device.
 */
object UnlockJournal {
    private const val PREFS = "fieldwatch_unlock_log"
    private const val KEY_NOT_SAVED = "not_saved"

    // Size caps for the journal segments and the whole directory.
    private const val SOFT_BYTES = 128L * 1024
    private const val HARD_BYTES = 256L * 1024
    private const val DIRECTORY_LIMIT = 1024L * 1024

    /**
     * This is null before the first append and after rotateAndList.
     */
    private var store: JournalStore? = null

    fun directory(context: Context): File = File(context.filesDir, "unlock_journal")

    @Synchronized
    fun recordFailure(context: Context, wall: Long = System.currentTimeMillis()) =
        append(context, UnlockLog.fail(wall))

    @Synchronized
    fun recordSuccess(context: Context, wall: Long = System.currentTimeMillis()) =
        append(context, UnlockLog.ok(wall))

    private fun append(context: Context, record: String) {
        // A failed or throwing write is counted, so it shows up as "not saved".
        try {
            // If creation throws, store stays null, the attempt is counted, and the next call
            // tries again.
            val current = store ?: JournalStore.create(
                directory(context), KeystoreSealer(), SOFT_BYTES, HARD_BYTES, DIRECTORY_LIMIT
            ).also { store = it }
            // A false return is counted the same way as an exception.
            if (!current.append(record, true)) countTrouble(context)
        } catch (e: Exception) {
            countTrouble(context)
        }
    }

    private fun countTrouble(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // commit writes synchronously. Each call adds exactly one to the stored value, which
        // starts from 0.
        prefs.edit().putInt(KEY_NOT_SAVED, prefs.getInt(KEY_NOT_SAVED, 0) + 1).commit()
    }

    fun notSaved(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_NOT_SAVED, 0)

    fun resetTrouble(context: Context) {
        // apply writes asynchronously, unlike the commit used when counting.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_NOT_SAVED, 0).apply()
    }

    /**
     * Closes the live store and returns the pending files in the journal directory.
     */
    @Synchronized
    fun rotateAndList(context: Context): List<String> {
        store?.close(System.currentTimeMillis())
        // Clearing the reference makes the next record build a fresh store instead of using the
        // closed one.
        store = null
        return DirectoryFiles(directory(context), KeystoreSealer()).pending()
    }
}
