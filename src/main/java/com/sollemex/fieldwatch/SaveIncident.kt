/*
 * Inserts a new Incident when editingId is null, else updates the row with that id, then flags
 * success.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.data.Incident

internal suspend fun MainActivity.saveIncident(
    editingId: Long?,
    date: String,
    platform: String,
    handle: String,
    description: String,
    evidence: String
) {
    val incident = Incident(
        id = editingId ?: 0L,
        date = date,
        platform = platform,
        handle = handle,
        description = description,
        evidenceLocation = evidence,
        needsFollowUp = false
    )
    if (editingId == null) {
        db.incidentDao().insert(incident)
    } else {
        db.incidentDao().update(incident)
    }
    // Reached only if the DAO call returned without throwing.
    incidentSaveSucceeded = true
}
