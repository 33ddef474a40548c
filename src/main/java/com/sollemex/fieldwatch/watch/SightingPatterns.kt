/*
 * Groups the notes the user logged by their description, ignoring case and surrounding spaces. For
 * each group it counts the notes and the distinct dates, and gives it a repeat label. analyse
 * produces these per-description patterns and label sets the thresholds. summary shows only the
 * labelled patterns, and timeline lists every note that has a description in date order. Both end
 * with the same caution text.
 */
package com.sollemex.fieldwatch.watch

import java.util.Locale

/**
 * Repetition across Notes. Counts only what the user typed, under the user's
 * own description; frequency only.
 */
object SightingPatterns {
    const val AGAIN = "Seen again"
    const val SEVERAL_DAYS = "Seen on several days"
    const val CAUTION =
        "Observed: how often you logged each description. May mean: a person or vehicle " +
                "that keeps appearing, or one you simply notice more once you are watching for it; " +
                "repetition does not establish intent, and common vehicles and people recur. " +
                "Coverage: only what you chose to log, with your own wording for each description. " +
                "Next: keep logging with date, place and direction, and share the timeline with " +
                "someone you trust."

    data class Note(val date: String, val handle: String, val detail: String)
    data class Pattern(
        val handle: String,
        val count: Int,
        val days: Int,
        val first: String,
        val last: String,
        val label: String?
    )

    /**
     * 3 notes over 2 or more dates gives SEVERAL_DAYS. 3 notes on one date, or 2 notes on any
     * dates, give AGAIN. A single note gives null, and summary drops it.
     */
    fun label(count: Int, days: Int): String? = when {
        count >= 3 && days >= 2 -> SEVERAL_DAYS
        count >= 2 -> AGAIN
        else -> null
    }

    /**
     * " Red Van" and "red van" share one group; Locale.ROOT keeps lowercasing the same whatever
     * the device locale.
     */
    private fun key(handle: String) = handle.trim().lowercase(Locale.ROOT)

    /** One pattern per distinct description, most repeated first. Empty descriptions excluded. */
    fun analyse(notes: List<Note>): List<Pattern> {
        val entries = notes.filter { it.handle.isNotBlank() }
        // Patterns with equal counts are ordered by their lowercased description, so the order is
        // stable between calls.
        return entries.groupBy { key(it.handle) }.map { (_, group) ->
            val dates = group.map { it.date }.sorted()
            // Two notes with the same date string count as one day.
            val days = dates.toSet().size
            // The displayed wording is the first note's trimmed description in that group, even
            // when later notes are spelled differently.
            Pattern(
                handle = group.first().handle.trim(),
                count = group.size,
                days = days,
                first = dates.first(),
                last = dates.last(),
                label = label(group.size, days)
            )
        }.sortedWith(compareByDescending<Pattern> { it.count }.thenBy { it.handle.lowercase(Locale.ROOT) })
    }

    fun summary(notes: List<Note>): String {
        val shown = analyse(notes).filter { it.label != null }
        return buildString {
            if (shown.isEmpty()) {
                append("No description has been logged more than once yet.")
                append('\n')
            } else {
                shown.forEach { p ->
                    append("• ${p.handle}: ${p.label} (${p.count} times on ${p.days} day${if (p.days == 1) "" else "s"}, ${p.first} to ${p.last})")
                    append('\n')
                }
            }
            // Both branches end in a newline, so this always leaves one blank line before the
            // caution.
            append('\n')
            append(CAUTION)
        }
    }

    /** Chronological timeline, followed by the caution text. */
    fun timeline(notes: List<Note>): String {
        // Pairing each note with its index keeps notes that share a date in the order they were
        // logged.
        val rows = notes.filter { it.handle.isNotBlank() }
            .withIndex().sortedWith(compareBy({ it.value.date }, { it.index })).map { it.value }
        return buildString {
            append("Sighting timeline (${rows.size} entries)")
            append("\n\n")
            rows.forEach { n ->
                append("${n.date}  ${n.handle.trim()}  ${n.detail.trim()}".trimEnd())
                append('\n')
            }
            append('\n')
            append(CAUTION)
        }
    }
}
