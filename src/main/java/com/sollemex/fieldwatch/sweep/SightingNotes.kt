package com.sollemex.fieldwatch.sweep

import com.sollemex.fieldwatch.data.Incident

/** Sighting Incidents for the sightings dialog. */
internal suspend fun SweepExtras.sightingNotes(): List<Incident> =
    db.incidentDao().listByPlatform("Sighting")
