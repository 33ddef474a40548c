/*
 * Builds the starting checklist as new ChecklistItem objects on each call, grouped by the plain
 * category strings WEEKLY, MONTHLY, QUARTERLY and AFTER_INCIDENT. Every item keeps the default id
 * 0 and a null lastDone, so passing this list to insertAll adds each entry as a new row with a
 * generated id, in list order.
 */
package com.sollemex.fieldwatch.data

object DefaultChecklist {
    /**
     * Categories are free text, so a misspelled category creates a separate group instead of an
     * error.
     */
    fun items(): List<ChecklistItem> = listOf(
        ChecklistItem(category = "WEEKLY", label = "Review active sessions on every account"),
        ChecklistItem(category = "WEEKLY", label = "Check for new device logins"),
        ChecklistItem(category = "WEEKLY", label = "Review message retention; preserve evidence and useful records"),
        ChecklistItem(category = "MONTHLY", label = "Review account security; change passwords when exposed or compromised"),
        ChecklistItem(category = "MONTHLY", label = "Confirm firewall/DNS settings are still active"),
        ChecklistItem(category = "MONTHLY", label = "Back up this device's data to encrypted storage"),
        ChecklistItem(category = "QUARTERLY", label = "Full permissions audit across accounts"),
        ChecklistItem(category = "QUARTERLY", label = "Scan the incident log below for any new pattern"),
        ChecklistItem(category = "QUARTERLY", label = "Review any saved logistics or routine notes elsewhere on this device for accuracy"),
        ChecklistItem(category = "QUARTERLY", label = "Save a portable vault backup to private storage"),
        ChecklistItem(category = "QUARTERLY", label = "Review paired Bluetooth devices; remove only those no longer trusted"),
        ChecklistItem(category = "QUARTERLY", label = "Review saved Wi-Fi networks and automatic connections"),
        ChecklistItem(category = "AFTER_INCIDENT", label = "Review the incident and secure affected accounts if access was exposed"),
    )
}
