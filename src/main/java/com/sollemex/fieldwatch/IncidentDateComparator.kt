/*
 * Orders incidents by their date strings, compared as plain text ascending.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.data.Incident

class IncidentDateComparator : Comparator<Incident> {
    override fun compare(a: Incident, b: Incident): Int = a.date.compareTo(b.date)
}
