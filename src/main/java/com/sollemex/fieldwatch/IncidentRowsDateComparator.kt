/*
 * Sorts incidents ascending by date, comparing the date strings lexically.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.data.Incident

class IncidentRowsDateComparator : Comparator<Incident> {
    override fun compare(a: Incident, b: Incident): Int = a.date.compareTo(b.date)
}
