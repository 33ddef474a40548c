/*
 * Removes an entry from the database by its id; no other field is used.
 */
package com.sollemex.fieldwatch.field

import com.sollemex.fieldwatch.data.FieldEntry

internal class EntryDeleter(private val controller: FieldHomeController, private val entry: FieldEntry) {
    suspend fun run() {
        controller.db.fieldEntryDao().delete(entry.id)
    }
}
