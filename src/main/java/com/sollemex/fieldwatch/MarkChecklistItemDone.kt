/*
 * Records a checklist item as done, stamped with todayString's current date.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.cadence.todayString
import com.sollemex.fieldwatch.data.ChecklistItem

internal suspend fun MainActivity.markChecklistItemDone(item: ChecklistItem) {
    val today = todayString()
    db.checklistDao().markDone(item.id, today)
}
