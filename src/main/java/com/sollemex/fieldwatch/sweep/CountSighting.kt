/*
 * Stores one sighting per call and returns how many earlier sightings share its handle, counted
 * before the insert so the new row is not included.
 */
package com.sollemex.fieldwatch.sweep

import com.sollemex.fieldwatch.R
import com.sollemex.fieldwatch.data.Incident
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Off-main body of [recordSighting]: reads the repeat count and
 * writes the sighting Incident; errors are caught by recordSighting
 * as a toast. Returns the prior count so the caller can compose the
 * toast wording.
 */
internal suspend fun SweepExtras.countSighting(handle: String, detail: String): Int {
    val prior = db.incidentDao().countByPlatformAndHandle("Sighting", handle)
    // The note starts with the local time and a period, e.g. "14:05. " plus the detail, or stock
    // text when the detail is blank.
    val note = "${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))}. " +
            detail.ifBlank { activity.getString(R.string.sweep_sighting_empty_detail) }
    db.incidentDao().insert(
        Incident(
            date = LocalDate.now().toString(),
            platform = "Sighting",
            handle = handle,
            description = note,
            evidenceLocation = "",
        )
    )
    return prior
}
