/*
 * Removes one incident row through the activity's database incident DAO.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.data.Incident

suspend fun deleteIncidentFromDb(activity: MainActivity, incident: Incident) =
    activity.db.incidentDao().delete(incident)
