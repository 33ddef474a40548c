/*
 * Turns a snapshot of a watch's state into ordered report lines, using a caller-supplied formatter
 * for wall-clock times. The order is fixed: status and health first, then coverage totals and each
 * gap, then what was heard, notes and errors, then findings split into unknown and known, then
 * coverage caveats and mobile-network downgrades. Nothing is kept between calls, so the same Input
 * and formatter always produce the same lines.
 */
package com.sollemex.fieldwatch.watch

/** Renders a watch report as lines of text. */
object WatchReport {
    /**
     * Nullable fields separate a value that was not kept from an empty or zero one, and each case
     * gets its own wording.
     */
    data class Input(
        val startedWall: Long?,
        val running: Boolean,
        val health: Health,
        val coverage: CoverageLog.Summary,
        val tagsHeard: Int?,
        val located: Boolean,
        val lastAdvertisementWall: Long?,
        val findings: List<FollowFinding>,
        val known: Set<String>,
        val downgrades: List<CellLog.Change>,
        val lastError: String?,
        val evictedDevices: Int = 0,
        /** Report that every device was monitored rather than only trackers. */
        val allDevices: Boolean = false,
        /** A journal note worth surfacing in the report; null when there is none. */
        val journalNote: String? = null,
        /** A note on how the watch ended, added as its own line; null when there is none. */
        val endNote: String? = null,
    )

    fun lines(i: Input, time: (Long) -> String): List<String> {
        /**
         * Without a start time the watch has no report, so nothing else is rendered, not even
         * errors or findings.
         */
        val start = i.startedWall ?: return emptyList()
        val out = ArrayList<String>()
        val monitored = if (i.allDevices) "all Bluetooth devices" else "tracker formats only"
        out.add("Watch since ${time(start)} (${if (i.running) "running" else "stopped"}, $monitored). " +
            "Monitoring: ${i.health.state.word}${if (i.health.reasons.isEmpty()) "."
            else " (${i.health.reasons.joinToString("; ")})."}")

        val cov = i.coverage
        out.add("Coverage: active ${mins(cov.activeMillis)}, degraded ${mins(cov.degradedMillis)}, " +
            "interrupted ${mins(cov.interruptedMillis)}.")
        // Each gap in coverage is listed with its dates and reasons rather than only counted in a total.
        for (g in cov.gaps) {
            out.add("• ${g.state.word} ${time(g.startWall)} to ${time(g.endWall)} " +
                "(${mins(g.millis)}): ${g.reasons.joinToString("; ")}")
        }
        i.endNote?.let { out.add(it) }

        /**
         * A null tagsHeard reads as "not kept", while 0 reads as "none heard yet". For example, 3
         * with a last advertisement gives "3 distinct ... heard, the last at <time>."
         */
        out.add(
            (i.tagsHeard?.let { n ->
                if (n == 0) "No tracker-format signal heard yet. "
                else "$n distinct tracker-format identifier(s) heard${
                    if (i.lastAdvertisementWall == null) "" else ", the last at ${time(i.lastAdvertisementWall)}"
                }. "
            } ?: "How many identifiers were heard was not kept. ") +
                if (i.located) "Movement was measured where a recent position was available."
                else "Movement was not measured (no recent position)."
        )
        i.journalNote?.let { out.add("Journal: $it") }
        i.lastError?.let { out.add("Problem: $it") }
        if (i.evictedDevices > 0) {
            out.add("${i.evictedDevices} device(s) heard only briefly were dropped from memory to stay within limits.")
        }

        /**
         * The first half holds findings whose key the user has marked as known, and the second
         * holds the rest, which alone are raised as needing a look.
         */
        val byKnown = i.findings.partition { it.key in i.known }
        byKnown.second.forEach { f ->
            out.add(
                (if (f.level == FollowLevel.MOVED_WITH_YOU) "Needs a look (heard as you moved): "
                 else "Needs a look (heard for a while): ") + f.label
            )
            // Multi-line evidence is split and indented two spaces per line so it reads as
            // belonging to the finding above.
            out.addAll(f.evidence().lines().map { "  $it" })
        }
        byKnown.first.forEach { f -> out.add("Marked as yours (no alert): ${f.describe()}") }
        /**
         * The no-findings statement is chosen by monitoredMillis: zero or less means the watch
         * never listened, so no clean result is claimed.
         */
        if (byKnown.second.isEmpty()) {
            // Coverage is not proof: say what cannot be seen, and don't report a clean result
            // when monitoring never ran.
            out.add(
                if (cov.monitoredMillis <= 0L)
                    "The watch has not been listening, so it has observed nothing."
                else
                    "No tracker-format signal was observed moving with you or staying near you in the " +
                        "${mins(cov.monitoredMillis)} the watch was listening. A tag beside its owner, one that " +
                        "changes its identifier, or one outside Bluetooth range is not seen, so this does not show " +
                        "that none is present."
            )
        }
        if (cov.interruptedMillis > 0) {
            out.add("The watch could not listen for ${mins(cov.interruptedMillis)}: it says nothing about that time.")
        }
        if (cov.degradedMillis > 0) {
            out.add("For ${mins(cov.degradedMillis)} listening was reduced (see the reasons above), so signals may have been missed.")
        }

        /**
         * Each network downgrade gets its own line; to2g picks the stronger warning.
         */
        i.downgrades.forEach { c ->
            out.add(
                "Mobile network dropped from ${c.from} to ${c.to} at ${time(c.timeMillis)}. " +
                    if (c.to2g) "2G has no protection against a fake cell tower; weak coverage drops to 2G as well."
                    else "Weak coverage does this too."
            )
        }
        return out
    }

    /**
     * Whole minutes and hours are truncated by integer division: 59_999 gives "under 1 min",
     * 150_000 gives "2 min", and 5_400_000 gives "1 h 30 min".
     */
    fun mins(millis: Long): String = when {
        millis <= 0 -> "0 min"
        millis < 60_000 -> "under 1 min"
        millis < 3_600_000 -> "${millis / 60_000} min"
        else -> "${millis / 3_600_000} h ${(millis % 3_600_000) / 60_000} min"
    }
}
