/*
 * Sorts overdue checklist items first, each judged against the same most-recent incident date;
 * ties return 0.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.cadence.isOverdue
import com.sollemex.fieldwatch.data.ChecklistItem

class CadenceOverdueComparator(private val mostRecentIncidentDate: String?) : Comparator<ChecklistItem> {
    override fun compare(a: ChecklistItem, b: ChecklistItem): Int {
        val aOverdue = a.isOverdue(mostRecentIncidentDate)
        val bOverdue = b.isOverdue(mostRecentIncidentDate)
        // Operands are swapped so true (overdue) sorts first.
        return bOverdue.compareTo(aOverdue)
    }
}
