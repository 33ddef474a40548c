/*
 * Writes the in-progress incident form as a draft row only after earlier saves finish, so the
 * draft reflects the latest state.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.data.Incident
import com.sollemex.fieldwatch.sweep.SweepController
import kotlinx.coroutines.Job

/**
 * Waits for pending writes to finish, saves the sweep draft and then stores
 * the unsaved incident form as a draft, unless the pending save already succeeded.
 */
suspend fun persistLockDraft(
    activity: MainActivity,
    pendingDraftSave: Job?,
    pendingHomeFieldUpdate: Job?,
    pendingSweepUpdate: Job?,
    db: AppDatabase,
    sweep: SweepController?,
    hasDraft: Boolean,
    editingIncidentId: Long?,
    date: String,
    platform: String,
    handle: String,
    narrative: String,
    evidence: String,
) {
    // The joins run first so this draft write comes after the earlier writes instead of racing
    // them.
    pendingDraftSave?.join()
    pendingHomeFieldUpdate?.join()
    pendingSweepUpdate?.join()
    sweep?.saveDraft(db)

    if (!hasDraft) return
    // A pending save that already succeeded has stored this incident, so writing a draft here
    // would duplicate it.
    if (pendingDraftSave != null && activity.incidentSaveSucceeded) return

    val draft = Incident(
        id = editingIncidentId ?: 0,
        date = date,
        platform = platform,
        handle = handle,
        description = narrative.ifBlank { "Draft saved before leaving the app" },
        evidenceLocation = evidence,
    )
    // A null id means a new form, so the draft is inserted; otherwise the edited row is
    // overwritten.
    if (editingIncidentId == null) {
        db.incidentDao().insert(draft)
    } else {
        db.incidentDao().update(draft)
    }
}
