/*
 * Picks the data-access call that stores one field entry, based on its kind and on whether it
 * already has an id.
 */
package com.sollemex.fieldwatch.field

import com.sollemex.fieldwatch.data.FieldEntry

/**
 * Route a saved entry to the right store. NEED and OUTING entries go through savePersonal;
 * any other entry is inserted when new (id 0) and updated otherwise.
 */
internal suspend fun FieldHomeController.saveEntry(entry: FieldEntry) {
    // The kind match is exact and case-sensitive, so a kind of "need" takes the insert or update
    // path.
    if (entry.kind == "NEED" || entry.kind == "OUTING") db.fieldEntryDao().savePersonal(entry)
    else if (entry.id == 0L) db.fieldEntryDao().insert(entry)
    else db.fieldEntryDao().update(entry)
}
