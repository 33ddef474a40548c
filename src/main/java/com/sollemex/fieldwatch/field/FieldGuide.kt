/*
 * Holds fixed outing guidance text: a checklist to go through before walking, and check-in wording
 * chosen by status.
 */
package com.sollemex.fieldwatch.field

/**
 * Safety-led outing guidance: a short prepare-before-walking checklist and
 * plain, ready-to-send check-in wording.
 */
object FieldGuide {
    /** Short prepare-before-walking checklist. */
    val outingChecklist: List<String> = listOf(
        "Phone and power checked",
        "Return route checked",
        "Latest departure set",
        "Check-in agreed with someone, if wanted",
        "Essentials packed"
    )

    /**
     * Status must match "help", "arrived" or "leaving" exactly, including case; any other string,
     * including an empty one, gets the generic check-in wording.
     */
    fun checkInMessage(status: String): String {
        return when (status) {
            "help" -> "Can you check in with me? Please reply when you can."
            "arrived" -> "I've arrived. I'll check in again when I leave."
            "leaving" -> "I'm leaving now. I'll check in when I'm back."
            else -> "I'm checking in. Please reply when you can."
        }
    }
}
