/*
 * Gives each checklist cadence its repeat interval in days, or null if unscheduled.
 */
package com.sollemex.fieldwatch.data

/** Recurrence cadence for a checklist item. */
enum class ChecklistCategory(val intervalDays: Int?) {
  WEEKLY(7),
  MONTHLY(30),
  QUARTERLY(90),

  /** Not on a fixed schedule — done as an immediate response when needed. */
  AFTER_INCIDENT(null),
}
