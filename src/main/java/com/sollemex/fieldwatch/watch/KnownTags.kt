/*
 * Converts a map from tag key to the user's word into a note body and back. encode writes a
 * readable header line, then the marker line, then one sorted tag record per entry. decode ignores
 * everything up to the marker and rebuilds the map from the records after it. without returns a
 * copy and leaves the given map unchanged.
 */
package com.sollemex.fieldwatch.watch

/**
 * The tags the user marked as their own. Owns the shape of the one note that stores them: a marker
 * line, then tab-delimited records, so it reads as an ordinary note while staying trivially decodable.
 *
 * The value is the user's own words for the tag.
 */
object KnownTags {

    /** Marker line that precedes the records. */
    private const val MARK = "#fieldwatch-known-tags-v1"

    const val PLATFORM = "Sweep known tags"

    /** Serialise [tags] into a note body. Records are sorted so an unchanged set is byte-identical. */
    fun encode(tags: Map<String, String>): String = buildString {
        // A header, not documentation: a user who opens the note should know this is readable and
        // safe to delete.
        append("Tags marked as your own. The watch lists them and does not alert on them;")
        append(" delete this note to start over.\n")
        append(MARK).append('\n')
        // Sorting by key makes the output independent of the map's iteration order.
        for ((key, word) in tags.entries.sortedBy { it.key }) {
            append("tag\t").append(clean(key)).append('\t').append(clean(word)).append('\n')
        }
    }.trimEnd()

    /**
     * The tags in a note body, or null when the note is not one of ours. null is not the same as
     * empty: a body with no marker is a different note.
     */
    fun decode(text: String): Map<String, String>? {
        val lines = text.lines()
        // The marker must match a whole line exactly, so the header above it is never read as
        // data.
        val at = lines.indexOf(MARK).takeIf { it >= 0 } ?: return null
        val out = LinkedHashMap<String, String>()
        for (line in lines.drop(at + 1)) {
            val f = line.split('\t')
            // Malformed lines are skipped rather than fatal: one bad record must not forget the rest.
            if (f.size < 2 || f[0] != "tag" || f[1].isBlank()) continue
            // A later duplicate key overwrites an earlier one, and fields past the third are
            // ignored; "tag\tA1" decodes to A1 with an empty word.
            out[f[1]] = f.getOrElse(2) { "" }
        }
        return out
    }

    /** [tags] with [key] forgotten. */
    fun without(tags: Map<String, String>, key: String): Map<String, String> =
        LinkedHashMap(tags).apply { remove(key) }

    /** Tab and line breaks would corrupt the record, so they are flattened rather than escaped. */
    private fun clean(s: String): String = s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim()
}
