/*
 * Decides whether a checklist item is overdue: after-incident items are compared with the latest
 * incident date, while other categories count days from lastDone to today against the category's
 * interval.
 */
package com.sollemex.fieldwatch.cadence

import com.sollemex.fieldwatch.data.ChecklistCategory
import com.sollemex.fieldwatch.data.ChecklistItem
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

private val DATE_FMT: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

/**
 * Determine whether a [ChecklistItem] is overdue.
 * [mostRecentIncidentDate] is the date string (ISO yyyy-MM-dd) of the most recent
 * incident report, or null if none exists.
 */
fun ChecklistItem.isOverdue(
    mostRecentIncidentDate: String?
): Boolean {
    // Throws IllegalArgumentException if the stored category text matches no enum constant.
    val cat = ChecklistCategory.valueOf(category)
    if (cat == ChecklistCategory.AFTER_INCIDENT) {
        // Overdue if an incident report exists that is more recent than lastDone
        if (mostRecentIncidentDate == null) return false
        val done = lastDone ?: return true
        // ISO yyyy-MM-dd strings sort the same as their dates, so this string comparison means
        // lastDone predates the incident.
        return done < mostRecentIncidentDate
    }
    // Categories without an interval are never overdue, and an item that has never been done
    // always is.
    val interval = cat.intervalDays ?: return false
    val done = lastDone ?: return true
    val lastLocal = LocalDate.parse(done, DATE_FMT)
    val today = LocalDate.now()
    val daysSince = ChronoUnit.DAYS.between(lastLocal, today)
    // The check is strictly greater: with a 7-day interval, an item done 7 days ago is not
    // overdue, and one done 8 days ago is.
    return daysSince > interval
}

fun todayString(): String = LocalDate.now().format(DATE_FMT)
