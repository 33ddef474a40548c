/*
 * Builds the lines of an away-mode report from a session snapshot. It writes a status line, the
 * coverage totals with each gap and any notes. Then comes one of three things: a no-recording
 * message, a nothing-seen Evidence block, or a per-type summary with a needs-a-look list and a
 * capped timeline. Caveats for interrupted and degraded time come last. The caller's time function
 * renders every wall timestamp.
 */
package com.sollemex.fieldwatch.watch

import com.sollemex.fieldwatch.sweep.Evidence

/**
 * Turns the recorded away-mode evidence into a plain-text report.
 *
 *  - "nothing recorded" is always followed by what the watch cannot see;
 *  - coverage gaps (interruptions, degraded time) are listed alongside
 *    events, because absence of evidence outside recorded coverage is not
 *    evidence of absence;
 *  - events are described without drawing conclusions, and the report names
 *    their ordinary causes.
 */
object AwayReport {

    /**
     * Events should be in append order, because the first and last values below are taken by list
     * position.
     */
    data class Input(
        val startedWall: Long?,
        val running: Boolean,
        val health: Health,
        val coverage: CoverageLog.Summary,
        val events: List<AwayLog.Event>,
        val dropped: Int = 0,
        val lastError: String? = null,
        val journalNote: String? = null,
        /** Note on how the session ended, shown as its own line. */
        val endNote: String? = null
    )

    private const val TIMELINE_LIMIT = 40
    const val CANNOT_SEE =
        "It cannot see a cable that only charges, a screen read without unlocking, or anything while it was not running."

    fun lines(i: Input, time: (Long) -> String): List<String> {
        // With no start time there is no session, so the report is empty rather than a
        // nothing-seen message.
        val started = i.startedWall ?: return emptyList()
        val out = ArrayList<String>()
        out.add(
            "Away mode since ${time(started)} " +
                "(${if (i.running) "running" else "stopped"}). Monitoring: " +
                "${i.health.state.word}${if (i.health.reasons.isEmpty()) "." else 
                    " (" + i.health.reasons.joinToString("; ") + ")."}"
        )
        val coverage = i.coverage
        out.add(
            "Coverage: active ${WatchReport.mins(coverage.activeMillis)}, " +
                "degraded ${WatchReport.mins(coverage.degradedMillis)}, " +
                "interrupted ${WatchReport.mins(coverage.interruptedMillis)}."
        )
        // Each interrupted or degraded span is listed with its reasons, because nothing outside
        // full coverage could be seen.
        coverage.gaps.forEach { c ->
            out.add(
                "• ${c.state.word} ${time(c.startWall)} to ${time(c.endWall)} " +
                    "(${WatchReport.mins(c.millis)}): ${c.reasons.joinToString("; ")}"
            )
        }
        i.endNote?.let { out.add(it) }
        i.journalNote?.let { out.add("Journal: $it") }
        i.lastError?.let { out.add("Problem: $it") }

        // SET only marks the start, so it is left out of counts and the timeline, but needsLook
        // still receives the full list.
        val events = i.events.filter { it.type != AwayType.SET }
        val attention = needsLook(i.events, time)
        // Events alone reach the last branch even when monitoredMillis is zero; the first branch
        // needs both no monitored time and no events.
        if (coverage.monitoredMillis <= 0 && events.isEmpty()) {
            // Nothing was recorded and no time was monitored, so there is
            // no evidence either way.
            out.add("Away mode has not been recording, so it has observed nothing.")
        } else if (events.isEmpty()) {
            out.addAll(Evidence(
                observation = "No screen, unlock, power, USB, airplane-mode or movement event was recorded in the " +
                    "${WatchReport.mins(coverage.monitoredMillis)} it was recording.",
                interpretation = "Either nothing of those kinds happened, or what happened was not something this phone can see.",
                coverage = CANNOT_SEE,
                nextAction = "If you have a reason to think the phone was handled, run the phone check and compare with your saved baseline."
            ).lines())
        } else {
            // The summary follows enum order, not time order. Two MOVED events at t1 and t2 plus
            // one USB event give "USB connected once (first…, last…); Movement detected 2 times
            // (first t1, last t2)."
            val summary = AwayType.values()
                .filter { it != AwayType.SET }
                .mapNotNull { type ->
                    val matched = events.filter { it.type == type }
                    if (matched.isEmpty()) null
                    else "${type.phrase} ${times(matched.size)}" +
                        " (first ${time(matched.first().wall)}, last ${time(matched.last().wall)})"
                }.joinToString("; ") + "."
            // This notes the one-per-minute throttle applied when events are added, and adds the
            // drop count only when trimming took place.
            val unknown = CANNOT_SEE +
                " Only the first event of each kind in a minute is kept." +
                if (i.dropped > 0) " ${i.dropped} older event(s) were dropped to stay within limits." else ""
            val next = if (attention.isEmpty()) {
                "Nothing here is a kind of event that usually needs attention. If you expected no activity, " +
                    "compare the phone with your saved baseline."
            } else {
                "If you did not expect these, run the phone check and compare with your saved baseline, and " +
                    "review the accounts that matter to you."
            }
            out.addAll(Evidence(
                observation = summary,
                interpretation = "Most of this has ordinary causes: a notification or a call lights the screen or moves " +
                    "the phone, and the last unlock is probably you coming back. Activity does not show that anyone " +
                    "gained access.",
                coverage = unknown,
                nextAction = next
            ).lines())
            if (attention.isNotEmpty()) {
                out.add("Needs a look:")
                attention.forEach { out.add("• $it") }
            }
            out.add("Timeline:")
            // Keeps the most recent entries: with 55 events, a line saying 15 earlier events are
            // not shown comes first, then the last 40 are listed.
            val shown = events.takeLast(TIMELINE_LIMIT)
            if (events.size > shown.size) {
                out.add("• (${events.size - shown.size} earlier events not shown)")
            }
            shown.forEach { e -> out.add("• ${time(e.wall)} ${e.type.phrase}") }
        }

        // These caveats follow whichever branch ran above, so coverage gaps are always stated once
        // a session exists.
        if (coverage.interruptedMillis > 0) {
            out.add(
                "Away mode could not record for " +
                    "${WatchReport.mins(coverage.interruptedMillis)}: it says nothing about that time."
            )
        }
        if (coverage.degradedMillis > 0) {
            out.add(
                "For ${WatchReport.mins(coverage.degradedMillis)} recording was reduced " +
                    "(see the reasons above), so events may have been missed."
            )
        }
        return out
    }

    private fun times(n: Int) = if (n == 1) "once" else "$n times"

    /** The subset of the recorded events that usually warrants a look. */
    fun needsLook(events: List<AwayLog.Event>, time: (Long) -> String): List<String> {
        val out = ArrayList<String>()
        // Returns every event of that type in list order, or null when there are none, so each
        // ?.let below runs only if that type occurred.
        fun ofType(type: AwayType) = events.filter { it.type == type }
            .takeIf { it.isNotEmpty() }
        ofType(AwayType.UNLOCK_FAILED)?.let {
            out.add("Unlock attempt failed ${times(it.size)} (first at ${time(it.first().wall)})")
        }
        // One unlock is expected (yours, on your return); only two or more
        // are reported.
        ofType(AwayType.UNLOCKED)?.let {
            if (it.size >= 2) out.add("Unlocked ${it.size} times (one is expected: yours, on your return)")
        }
        ofType(AwayType.USB)?.let { out.add("USB connected (first at ${time(it.first().wall)})") }
        // Only the first shutdown time is given, even when several were recorded.
        ofType(AwayType.SHUTDOWN)?.let { out.add("The phone shut down or restarted (at ${time(it.first().wall)})") }
        // Earliest airplane-mode switch in either direction.
        (events.filter { it.type == AwayType.AIRPLANE_ON } + events.filter { it.type == AwayType.AIRPLANE_OFF })
            .minByOrNull { it.wall }
            ?.let { out.add("Airplane mode was switched (first at ${time(it.wall)})") }
        ofType(AwayType.MOVED)?.let { out.add("Movement detected ${times(it.size)} (first at ${time(it.first().wall)})") }
        ofType(AwayType.POWER_OFF)?.let { out.add("Power was disconnected (first at ${time(it.first().wall)})") }
        return out
    }
}
