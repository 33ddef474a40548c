/*
 * Stores a labelled travel plan (return departure, session length and buffer) through the
 * activity's database; the caller runs it on the IO dispatcher.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.data.SafeStartEntry

internal suspend fun MainActivity.saveSafeStartEntryOnIo(
    label: String,
    departure: Int,
    sessionLength: Int,
    buffer: Int,
) {
    db.safeStartEntryDao().insert(
        SafeStartEntry(
            label = label,
            returnDepartureMinutesOfDay = departure,
            sessionLengthMinutes = sessionLength,
            bufferMinutes = buffer,
            timestampMillis = System.currentTimeMillis(),
        )
    )
}
