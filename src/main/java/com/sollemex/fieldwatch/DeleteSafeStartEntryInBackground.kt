/*
 * Removes a SafeStart entry by id, moving the DAO call off the caller's thread.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.data.SafeStartEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes the SafeStart entry on [Dispatchers.IO].
 */
internal suspend fun MainActivity.deleteSafeStartEntryInBackground(entry: SafeStartEntry) {
    withContext(Dispatchers.IO) {
        // Deletes by id alone.
        db.safeStartEntryDao().delete(entry.id)
    }
}
