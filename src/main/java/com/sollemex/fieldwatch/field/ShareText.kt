/*
 * Formats an incident as plain text for sharing, adding identity, description and evidence only
 * when their flags are set. With all flags off, the result is three lines: the heading, the date
 * and the closing disclaimer.
 */
package com.sollemex.fieldwatch.field

import com.sollemex.fieldwatch.data.Incident

/** Explicit, previewable text exactly as shown to the user. */
object ShareText {
    fun incident(entry: Incident, includeIdentity: Boolean = false,
        includeDescription: Boolean = false, includeEvidence: Boolean = false) = buildString {
        appendLine("Incident note")
        appendLine("Date: ${entry.date}")
        if (includeIdentity) {
            appendLine("Alias: ${entry.handle}")
            if (entry.platform.isNotBlank()) appendLine("Platform: ${entry.platform}")
        }
        // The note is added even when the description is blank, unlike platform and evidence,
        // which are skipped when blank.
        if (includeDescription) appendLine("Note: ${entry.description}")
        if (includeEvidence && entry.evidenceLocation.isNotBlank()) {
            appendLine("Evidence reference: ${entry.evidenceLocation}")
        }
        // No trailing newline follows the disclaimer.
        append("This is a personal record, not an independently verified finding.")
    }
}
