/*
 * Saves an edited entry: with no original entry it inserts the revision, otherwise it updates the
 * stored row with it.
 */
package com.sollemex.fieldwatch.field

import com.sollemex.fieldwatch.data.FieldEntry

internal class EntryRevisionSaver(private val entry: FieldEntry?, private val controller: FieldHomeController, private val revised: FieldEntry) {
    suspend fun run() {
        if (entry == null) controller.db.fieldEntryDao().insert(revised)
        else controller.db.fieldEntryDao().update(revised)
    }
}
