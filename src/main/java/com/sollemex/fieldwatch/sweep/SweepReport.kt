package com.sollemex.fieldwatch.sweep

import com.sollemex.fieldwatch.data.Incident

/**
 * A TSCM-style sweep report. Everything here is an observation. Nothing
 * reads as confirmation of eavesdropping, because none of it is.
 */
data class SweepReport(
    val place: String,
    val date: String,
    val time: String,
    val findings: List<Finding>? = null,        // null = device check not run
    val bleLines: List<String> = emptyList(),
    val bleScanned: Boolean = false,
    val netLines: List<String> = emptyList(),
    val netScanned: Boolean = false,
    val magneticPeakDelta: Double? = null,      // null = meter not used
    val checklist: SweepChecklist? = null,
    val checked: Set<Int> = emptySet(),
    val notes: String = "",
    val extra: List<String> = emptyList(),      // additional lines printed after the checklist
    val verdict: List<String> = emptyList(),    // the summary lines
    val check: String = "",                     // what this sweep is checking
) {
    /**
     * Follow-up is needed when any device finding is REVIEW or either scan list has lines. UNKNOWN
     * findings alone do not count, and null findings are treated as an empty list. The scan lists
     * count even when their scanned flag is false.
     */
    val needsFollowUp: Boolean
        get() = (findings ?: emptyList()).any { it.level == FindingLevel.REVIEW } ||
            bleLines.isNotEmpty() || netLines.isNotEmpty()

    /**
     * Builds the report in a fixed order: heading and disclaimer, verdict, device check,
     * Bluetooth, network, magnetic meter, checklist, extra lines, notes. toIncident stores the
     * result as the incident detail.
     */
    fun text(): String {
        val sb = StringBuilder()
        // A blank place drops the " at ..." suffix entirely.
        sb.append("Sweep $date $time${if (place.isBlank()) "" else " at $place"}").appendLine()
        if (check.isNotBlank()) sb.append("Check: $check").appendLine()
        sb.append("Observations only. None of this establishes tracking, recording or compromise.").appendLine().appendLine()

        if (verdict.isNotEmpty()) {
            verdict.forEach { sb.appendLine(it) }
            sb.appendLine()
        }

        if (findings == null) sb.append("Device check: not run").appendLine()
        else {
            val review = findings.filter { it.level == FindingLevel.REVIEW }
            val unknown = findings.filter { it.level == FindingLevel.UNKNOWN }
            // Anything neither REVIEW nor UNKNOWN is only counted here and never listed. For
            // example, five findings with one REVIEW and two UNKNOWN print "1 to review, 2
            // unknown, 2 other".
            val normal = findings.size - review.size - unknown.size
            sb.append("Device check: ${review.size} to review, ${unknown.size} unknown, $normal other").appendLine()
            (review + unknown).forEach { f ->
                sb.append("- ${f.title}").appendLine()
                // Only detail lines starting with "• " are copied, indented four spaces; any other
                // detail text is left out of the report.
                f.detail.lines().filter { it.startsWith("• ") }.forEach { l ->
                    sb.append("    $l").appendLine()
                }
            }
        }

        sb.appendLine()
        section(sb, "Bluetooth", bleScanned, bleLines, "no tracker-format advertisement seen")
        section(sb, "Local network", netScanned, netLines, "no camera-like device seen")

        // %.0f rounds to whole microtesla in the default locale, so a delta of 12.6 prints as "13
        // µT".
        sb.append(
            magneticPeakDelta?.let { "Magnetic meter: largest change %.0f µT".format(it) }
                ?: "Magnetic meter: not used"
        ).appendLine()

        checklist?.let { cl ->
            sb.appendLine()
            sb.append("${cl.name} checklist: ${checked.size} of ${cl.items.size} done").appendLine()
            // checked holds zero-based positions into cl.items. With items A, B, C and checked {0,
            // 2}, this prints [x] A, [ ] B, [x] C under "2 of 3 done".
            cl.items.forEachIndexed { i, item -> sb.append(if (i in checked) "[x] $item" else "[ ] $item").appendLine() }
        }

        if (extra.isNotEmpty()) {
            sb.appendLine()
            extra.forEach { sb.appendLine(it) }
        }
        if (notes.isNotBlank()) {
            sb.appendLine()
            sb.append("Notes: $notes").appendLine()
        }
        // trimEnd strips the newlines left by the last appendLine, so the text ends on its final
        // content line.
        return sb.toString().trimEnd()
    }

    /**
     * An unrun scan prints "not scanned" even if lines were supplied. A scan that ran with no
     * lines prints the given all-clear phrase.
     */
    private fun section(sb: StringBuilder, name: String, ran: Boolean, lines: List<String>, clear: String) {
        when {
            !ran -> sb.append("$name: not scanned").appendLine()
            lines.isEmpty() -> sb.append("$name: $clear").appendLine()
            else -> {
                sb.append("$name: ${lines.size} to review").appendLine()
                lines.forEach { sb.append("- $it").appendLine() }
            }
        }
    }

    /** A swept site as a timeline entry, flagged for follow-up when [needsFollowUp] holds. */
    fun toIncident() = Incident(
        date = date,
        platform = PLATFORM,
        handle = place.trim().ifBlank { "Unlabelled sweep" },
        description = text(),
        evidenceLocation = "",
        needsFollowUp = needsFollowUp,
    )

    companion object {
        const val PLATFORM = "Sweep"
    }
}
