/*
 * Stores each emitted field-entry list on the activity before refreshing the overview and two
 * surfaces.
 */
package com.sollemex.fieldwatch

private suspend fun MainActivity.observeFieldEntries() {
    db.fieldEntryDao().observeAll().collect { entries ->
        fieldEntries = entries
        updateOverview()
        updateFieldWitnessSurface()
        updateServiceSupportSurface()
    }
}
