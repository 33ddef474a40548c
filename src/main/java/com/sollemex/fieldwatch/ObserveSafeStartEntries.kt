/*
 * Re-renders safe-start entries each time the stored list emits.
 */
package com.sollemex.fieldwatch

suspend fun observeSafeStartEntries(
    activity: MainActivity,
) = activity.db.safeStartEntryDao().observeAll()
    .collect(activity::renderSafeStartEntries)
