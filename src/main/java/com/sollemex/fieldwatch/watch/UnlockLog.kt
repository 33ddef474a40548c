/*
 * Turns tab-separated unlock records into outcome events, groups the failures into episodes by
 * time gaps, and builds the text shown on screen. Records are written by ok and fail. recover
 * reads them back into events and also counts overflow totals and unreadable lines. episodes sorts
 * the events by wall time and walks them once, opening, extending and closing episodes as it goes.
 * lines takes a Recovered, computes its episodes and adds journal notes before the Evidence text,
 * whose advice depends on needsLook.
 */
package com.sollemex.fieldwatch.watch

import com.sollemex.fieldwatch.sweep.Evidence

/**
 * Writes and reads back the unlock log, a record of wrong and successful screen unlocks kept while
 * the vault was closed, and groups the failures into episodes for the person to review.
 */
object UnlockLog {

    /** A window after a failure inside which an unlock is taken to be the same attempt. */
    const val SUCCESS_WINDOW_MILLIS = 10 * 60 * 1000L

    /** Failures further apart than this are different episodes. */
    const val EPISODE_GAP_MILLIS = 10 * 60 * 1000L

    /**
     * An episode is worth looking at when it has at least this many failures, or when no unlock
     * followed it.
     */
    const val LOOK_FAILURES = 3

    /**
     * A record is "U", the wall time and the outcome, separated by tabs. recover reads the outcome
     * with Kind.valueOf, so this text must match the enum names exactly.
     */
    fun ok(wall: Long) = "U\t$wall\tOK"
    fun fail(wall: Long) = "U\t$wall\tFAIL"

    /** The two outcomes one unlock record can carry. */
    enum class Kind { FAIL, OK }

    /** One recorded unlock outcome and its wall time. */
    data class Event(val kind: Kind, val wall: Long)

    /**
     * overflow is the sum of the counts carried by O records. skipped counts lines that are
     * neither U nor O, or that fail to parse.
     */
    class Recovered(val events: List<Event>, val overflow: Int, val skipped: Int)

    /**
     * True when every record is an unlock (`U`) or overflow (`O`) line and at least one of them is
     * an unlock record.
     */
    fun isUnlockRecords(records: List<String>): Boolean {
        if (records.isEmpty()) return false
        /**
         * A single line with any other prefix, including an empty line, makes the whole list count
         * as not unlock records.
         */
        if (records.any { !it.startsWith("U\t") && !it.startsWith("O\t") }) return false
        return records.any { it.startsWith("U\t") }
    }

    /** A line that cannot be read back is counted as skipped rather than turned into an attempt. */
    fun recover(records: List<String>): Recovered {
        val events = mutableListOf<Event>()
        var overflow = 0
        var skipped = 0
        for (r in records) {
            val p = r.split('\t')
            try {
                // A missing field, a bad number or an unknown outcome throws here and is counted
                // as skipped. For example, "U\t12" lacks its third field. For an O line, only the
                // third field is read, as a count.
                when (p[0]) {
                    "U" -> events += Event(Kind.valueOf(p[2]), p[1].toLong())
                    "O" -> overflow += p[2].toInt()
                    else -> skipped++
                }
            } catch (_: Exception) {
                skipped++
            }
        }
        return Recovered(events, overflow, skipped)
    }

    /** One failed-attempt episode and what, if anything, followed it. */
    data class Episode(
        val failures: Int,
        val firstWall: Long,
        val lastWall: Long,
        /** The wall time of the unlock that followed, or null when none came within the window. */
        val unlockedWall: Long?,
    )

    /**
     * Group the failures into episodes. An unlock closes the open episode, and is attached to it
     * when it came within [SUCCESS_WINDOW_MILLIS] of the episode's last failure.
     */
    fun episodes(events: List<Event>): List<Episode> {
        val episodes = mutableListOf<Episode>()
        var firstWall = 0L
        var lastWall = 0L
        var failures = 0
        var open = false

        /**
         * Adds an episode only when one is open, then resets the state, so calling it with nothing
         * open does nothing.
         */
        fun close(unlockedWall: Long?) {
            if (open) episodes += Episode(failures, firstWall, lastWall, unlockedWall)
            open = false
            failures = 0
        }

        /**
         * Sorting makes the input order irrelevant. sortedBy is stable, so events with equal wall
         * times keep their input order.
         */
        for (e in events.sortedBy { it.wall }) {
            if (e.kind == Kind.FAIL) {
                // Example: failures at minute 0 and minute 11 are 11 minutes apart, which is more
                // than 10, so the first episode closes with no unlock. A gap of exactly 10 minutes
                // stays in the same episode.
                if (open && e.wall - lastWall > EPISODE_GAP_MILLIS) close(null)
                if (!open) {
                    open = true
                    firstWall = e.wall
                    failures = 0
                }
                failures++
                lastWall = e.wall
            } else if (open) {
                // After the sort the gap is never negative, so only the upper bound matters. A
                // failure at minute 0 followed by an OK at 10:00 attaches the unlock. An OK at
                // 10:01 closes the episode with null. An OK with no open episode is ignored.
                val gap = e.wall - lastWall
                close(if (gap in 0..SUCCESS_WINDOW_MILLIS) e.wall else null)
            }
        }
        /**
         * Closes a trailing episode that no OK followed, recording it as not unlocked.
         */
        close(null)
        return episodes
    }

    /** Whether any episode has [LOOK_FAILURES] or more failures or was not followed by an unlock. */
    fun needsLook(episodes: List<Episode>): Boolean = episodes.any { e ->
        e.failures >= LOOK_FAILURES || e.unlockedWall == null
    }

    /** The whole screen body. [time] formats a wall-clock instant. */
    fun lines(r: Recovered, statusNote: String?, time: (Long) -> String): List<String> {
        val episodes = episodes(r.events)
        val out = mutableListOf(
            "Recovered from the unlock log, a record kept while the vault was closed.",
        )
        if (statusNote != null) out += "Journal: $statusNote"
        if (r.overflow > 0) {
            out += "Journal: ${r.overflow} record(s) were not saved because the journal reached its " +
                "size limit."
        }
        if (r.skipped > 0) {
            out += "Journal: ${r.skipped} record(s) were not understood and were skipped."
        }
        if (episodes.isEmpty()) {
            out += "No wrong PIN, pattern or password entry is recorded here."
            return out
        }

        val total = episodes.sumOf { it.failures }
        val detail = episodes.mapIndexed { i, e ->
            val count = times(e.failures)
            // One failure reads "at" a single time. Several failures at the same instant still
            // read "between" that time and itself.
            val span = if (e.failures <= 1 && e.firstWall == e.lastWall) {
                " at ${time(e.firstWall)}"
            } else {
                " between ${time(e.firstWall)} and ${time(e.lastWall)}"
            }
            // The wording matches SUCCESS_WINDOW_MILLIS, ten minutes.
            val outcome = if (e.unlockedWall == null) {
                ", with no unlock in the next 10 minutes"
            } else {
                ", then the phone was unlocked at ${time(e.unlockedWall)}"
            }
            "Episode ${i + 1}: $count$span$outcome"
        }
        out += Evidence(
            "A wrong PIN, pattern or password was entered ${times(total)} in " +
                "${episodes.size} episode(s). ${detail.joinToString(". ")}.",
            "A mistyped code, a child or a press in a pocket counts the same as " +
                "someone guessing. An unlock soon after is most likely you. This log cannot tell who " +
                "was typing.",
            "Android reports only wrong PIN, pattern or password entries, not a failed " +
                "fingerprint or face match, and only while the log was turned on and the phone was " +
                "running.",
            if (needsLook(episodes)) {
                "If you were not holding the phone then, change your screen lock, run the phone check " +
                    "and compare with your saved baseline."
            } else {
                "Nothing here is more than a few mistyped entries followed by an unlock."
            },
        ).lines()
        return out
    }

    /**
     * Gives "once" for 1, and "3 times" for 3.
     */
    private fun times(n: Int) = if (n == 1) "once" else "$n times"
}
