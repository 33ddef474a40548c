/*
 * Combines the checklist and incident flows, so a change in either refreshes cadence, filter
 * options and the incident list.
 */
package com.sollemex.fieldwatch

import kotlinx.coroutines.flow.combine

suspend fun observeChecklistAndIncidents(
    activity: MainActivity,
) = activity.db.checklistDao().observeAll()
    .combine(activity.db.incidentDao().observeAll()) { ck, inc -> ck to inc }
    .collect { (checklist, incidents) ->
        activity.latestIncidents = incidents
        // The newest date wins; an empty list keeps the previous platform.
        incidents.maxByOrNull { it.date }?.let { activity.lastUsedPlatform = it.platform }
        activity.renderCadence(checklist, incidents)
        activity.populateFilterSpinner(incidents)
        activity.renderIncidents()
    }
