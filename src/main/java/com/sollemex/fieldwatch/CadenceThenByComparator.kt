/*
 * Uses the sub-comparator first, breaking its ties by lastDone, compared as text.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.data.ChecklistItem

class CadenceThenByComparator(private val sub: Comparator<ChecklistItem>) : Comparator<ChecklistItem> {
    override fun compare(a: ChecklistItem, b: ChecklistItem): Int {
        val priorityCompare = sub.compare(a, b)
        if (priorityCompare != 0) {
            return priorityCompare
        }
        // A null lastDone becomes "0000-00-00", so never-done items sort before real dates in that
        // format.
        return (a.lastDone ?: "0000-00-00").compareTo(b.lastDone ?: "0000-00-00")
    }
}
