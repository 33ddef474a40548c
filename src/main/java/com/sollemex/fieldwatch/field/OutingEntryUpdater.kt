/*
 * Marks every entry whose kind is exactly OUTING as not completed, writing each one back through the
 * DAO one at a time.
 */
package com.sollemex.fieldwatch.field

internal class OutingEntryUpdater(private val controller: FieldHomeController) {
    suspend fun run() {
        // Outings are collected first, then each is written back with the flag cleared
        for (entry in controller.entries.filter { it.kind == "OUTING" }) {
            controller.db.fieldEntryDao().update(entry.copy(completed = false))
        }
    }
}
