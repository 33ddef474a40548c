/*
 * Mirrors the known-tags save for trusted networks: the list is encoded into the description of the
 * newest Incident under its own label, updating that row when present.
 */
package com.sollemex.fieldwatch.sweep

import com.sollemex.fieldwatch.data.Incident
import java.time.LocalDate

/** Persist trusted networks as the latest matching Incident's description. */
internal suspend fun SweepExtras.saveTrusted(next: List<NetworkBaseline.Trusted>) {
    val incidentDao = db.incidentDao()
    val register = incidentDao.latestByPlatform(NetworkBaseline.PLATFORM)
    if (register == null) {
        incidentDao.insert(
            Incident(
                date = LocalDate.now().toString(),
                platform = NetworkBaseline.PLATFORM,
                handle = "Trusted networks",
                description = NetworkBaseline.encode(next),
                evidenceLocation = "",
            )
        )
    } else {
        // copy keeps every other field of the row and changes only the description.
        incidentDao.update(register.copy(description = NetworkBaseline.encode(next)))
    }
}
