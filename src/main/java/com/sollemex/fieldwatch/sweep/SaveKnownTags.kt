/*
 * Stores the whole tag map as encoded text in one Incident's description, found by its platform label;
 * later saves rewrite that row instead of adding another.
 */
package com.sollemex.fieldwatch.sweep

import com.sollemex.fieldwatch.data.Incident
import com.sollemex.fieldwatch.watch.KnownTags
import java.time.LocalDate

/**
 * Persist the known tags as the description of the most recent
 * "Sweep known tags" Incident, inserting one if none exists yet.
 */
internal suspend fun SweepExtras.saveKnownTags(next: Map<String, String>) {
    val incidentDao = db.incidentDao()
    // This label must match the one inserted below, or each save would add a new row.
    val register = incidentDao.latestByPlatform(KnownTags.PLATFORM)
    if (register == null) {
        incidentDao.insert(
            Incident(
                date = LocalDate.now().toString(),
                platform = KnownTags.PLATFORM,
                handle = "Known tags",
                description = KnownTags.encode(next),
                evidenceLocation = "",
            )
        )
    } else {
        incidentDao.update(register.copy(description = KnownTags.encode(next)))
    }
}
