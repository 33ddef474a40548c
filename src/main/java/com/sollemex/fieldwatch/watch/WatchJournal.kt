/*
 * Builds one-line, tab-separated journal records for a watch session, each starting with a
 * one-letter type, and rebuilds the session's state by replaying those lines in order. Writers
 * pass free text through clean so that a tab or newline cannot add a field or split a record.
 * recover splits each line on tabs and dispatches on the first field. A line with an unknown type,
 * a missing field, or an unparsable number or enum name is counted as skipped and does not stop
 * the replay. The start record and each tag-and-level finding are overwritten by later lines,
 * while health, cell and away records accumulate.
 */
package com.sollemex.fieldwatch.watch

import java.security.MessageDigest

/**
 * Tab-separated journal records for background watches, and recovery of a session's
 * state from those records.
 */
object WatchJournal {

    /** Stable per-finding reference: same inputs → same 8-hex tag. */
    fun shortTag(sessionId: String, key: String): String {
        // Prefixing the key with the session id gives the same key a different tag in each
        // session.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$sessionId|$key".toByteArray())
        // Only the first 4 digest bytes are used, and each byte formats as two lowercase hex
        // digits, so the tag is always 8 characters.
        return digest.take(4).joinToString("") { "%02x".format(it) }
    }

    /**
     * Away is checked before allDevices, so start("s", 5, allDevices = true, away = true) writes
     * "away" and recover then reports allDevices as false.
     */
    fun start(sessionId: String, wall: Long, allDevices: Boolean, away: Boolean = false): String =
        "W\t$sessionId\t$wall\t${if (away) "away" else if (allDevices) "all" else "tracker"}"

    fun health(wall: Long, h: Health): String =
        "H\t$wall\t${h.state.name}\t${clean(h.reasons.joinToString(" | "), MAX_REASONS)}"

    /**
     * A null delay is written as "-" so the record keeps three fields.
     */
    fun heartbeat(wall: Long, alarmDelaySeconds: Long?): String =
        "T\t$wall\t${alarmDelaySeconds ?: "-"}"

    /**
     * A null metres value is written as "-", which recover's toIntOrNull turns back into null. The
     * booleans are written as 1 or 0.
     */
    fun finding(
        wall: Long, tag: String, level: FollowLevel, label: String,
        minutes: Long, windows: Int, metres: Int?, known: Boolean,
        tracker: Boolean = true
    ): String =
        "F\t$wall\t$tag\t${level.name}\t${clean(label, MAX_LABEL)}\t$minutes\t" +
            "$windows\t${metres ?: "-"}\t${if (known) 1 else 0}\t${if (tracker) 1 else 0}"

    fun cell(wall: Long, from: String, to: String): String =
        "C\t$wall\t${clean(from, 8)}\t${clean(to, 8)}"

    fun away(wall: Long, type: AwayType): String = "E\t$wall\t${type.name}"

    fun stop(wall: Long): String = "X\t$wall"

    fun overflow(wall: Long, notSaved: Int): String = "O\t$wall\t$notSaved"

    /**
     * Trimming happens before take, so max counts only the text that remains after surrounding
     * spaces are removed.
     */
    private fun clean(s: String, max: Int): String =
        s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim().take(max)

    /**
     * Everything a recovered session knows about its past. `lastWall` is the latest wall
     * time seen in any readable record. `findings` keep the latest record per tag and level.
     */
    class Recovered(
        val sessionId: String?,
        val startedWall: Long?,
        val allDevices: Boolean,
        val lastWall: Long?,
        val cleanStop: Boolean,
        val health: List<HealthChange>,
        val findings: List<RecoveredFinding>,
        val cells: List<CellLog.Change>,
        val overflow: Int,
        val recordCount: Int,
        val skipped: Int,
        val away: Boolean = false,
        val awayEvents: List<AwayLog.Event> = emptyList()
    )

    data class HealthChange(val wall: Long, val state: MonitorState, val reasons: List<String>)

    /** [tracker] — rows without the field default to tracker. */
    data class RecoveredFinding(
        val tag: String,
        val level: FollowLevel,
        val label: String,
        val minutes: Long,
        val windows: Int,
        val metres: Int?,
        val known: Boolean,
        val wall: Long,
        val tracker: Boolean = true
    )

    fun recover(records: List<String>): Recovered {
        var sessionId: String? = null
        var startedWall: Long? = null
        var allDevices = false
        var away = false
        var lastWall: Long? = null
        var cleanStop = false
        val health = mutableListOf<HealthChange>()
        // Keying by tag and level keeps one finding per pair. A linked map keeps the position of
        // the first record for a key while the later record replaces its value.
        val findings = linkedMapOf<Pair<String, FollowLevel>, RecoveredFinding>()
        val cells = mutableListOf<CellLog.Change>()
        var overflow = 0
        var skipped = 0
        val awayEvents = mutableListOf<AwayLog.Event>()

        for (r in records) {
            // A record with too few fields makes the later f[n] index throw, and the catch below
            // counts that record as skipped.
            val f = r.split('\t')
            try {
                when (f[0]) {
                    "W" -> {
                        // Every field is read before any is kept, so a cut-off record changes
                        // nothing.
                        val wall = f[2].toLong()
                        val mode = f[3]
                        sessionId = f[1]
                        startedWall = wall
                        allDevices = mode == "all"
                        away = mode == "away"
                        // Every readable record advances lastWall with maxOf, so a record with an
                        // older wall time never moves lastWall backwards.
                        lastWall = maxOf(lastWall ?: 0L, wall)
                    }
                    "H" -> {
                        val wall = f[1].toLong()
                        health += HealthChange(
                            wall = wall,
                            state = MonitorState.valueOf(f[2]),
                            reasons = f.getOrElse(3) { "" }.split(" | ").filter { it.isNotBlank() }
                        )
                        lastWall = maxOf(lastWall ?: 0L, wall)
                    }
                    "T" -> lastWall = maxOf(lastWall ?: 0L, f[1].toLong())
                    "F" -> {
                        val wall = f[1].toLong()
                        val level = FollowLevel.valueOf(f[3])
                        findings[f[2] to level] = RecoveredFinding(
                            tag = f[2], level = level, label = f[4],
                            minutes = f[5].toLong(), windows = f[6].toInt(),
                            metres = f[7].toIntOrNull(), known = f[8] == "1",
                            wall = wall,
                            tracker = f.getOrElse(9) { "1" } == "1"
                        )
                        lastWall = maxOf(lastWall ?: 0L, wall)
                    }
                    "C" -> {
                        val wall = f[1].toLong()
                        // The record advances lastWall even when CellLog.change returns null and
                        // no cell change is kept.
                        CellLog.change(wall, f[2], f[3])?.let { cells += it }
                        lastWall = maxOf(lastWall ?: 0L, wall)
                    }
                    "O" -> {
                        val wall = f[1].toLong()
                        // Overflow counts from all O records are summed.
                        overflow += f[2].toInt()
                        lastWall = maxOf(lastWall ?: 0L, wall)
                    }
                    "X" -> {
                        val wall = f[1].toLong()
                        // Once set, cleanStop stays true even if more records follow the stop
                        // record.
                        cleanStop = true
                        lastWall = maxOf(lastWall ?: 0L, wall)
                    }
                    "E" -> {
                        val wall = f[1].toLong()
                        awayEvents += AwayLog.Event(AwayType.valueOf(f[2]), wall)
                        lastWall = maxOf(lastWall ?: 0L, wall)
                    }
                    else -> skipped++
                }
            } catch (_: Exception) {
                // Parse failures and unknown record types both add to the same skipped count.
                skipped++
            }
        }
        // recordCount counts every input line, including the lines that were skipped.
        return Recovered(
            sessionId = sessionId,
            startedWall = startedWall,
            allDevices = allDevices,
            lastWall = lastWall,
            cleanStop = cleanStop,
            health = health,
            findings = findings.values.toList(),
            cells = cells,
            overflow = overflow,
            recordCount = records.size,
            skipped = skipped,
            away = away,
            awayEvents = awayEvents
        )
    }

    /** Length caps for journalled text. */
    const val MAX_LABEL = 80
    /**
     * This cap applies to the joined reasons string, so reasons near the end can be cut short or
     * dropped.
     */
    const val MAX_REASONS = 300
}
