package com.sollemex.fieldwatch.sweep

import com.sollemex.fieldwatch.data.Incident

/** Persist a baseline snapshot as an Incident note; returns its id. */
internal suspend fun SweepExtras.saveBaseline(note: Incident): Long =
    db.incidentDao().insert(note)
