/*
 * Maps the running flag, away mode and Health state to short status texts, each with a tone the
 * caller can style. Each function is a when expression whose branch order decides overlapping
 * cases. States not named fall through to a starting or not-confirmed reading.
 */
package com.sollemex.fieldwatch.watch

/**
 * Plain-language status lines. Deliberately forgiving: it never says active monitoring "stopped" or
 * "failed" - an unconfirmed session is "not confirmed" and a dead observation is "interrupted". Never
 * invented-calm either: an unconfirmed session never shows as confirmed.
 */
object WatchSummary {

    enum class Tone { NEUTRAL, GOOD, REVIEW }

    data class Line(val text: String, val tone: Tone)

    /**
     * running && away is tested before any health state, so away mode reads Off even when coverage
     * is confirmed.
     */
    fun watch(running: Boolean, away: Boolean, health: Health): Line = when {
        // While away mode is on, the watch line reads "Off".
        running && away -> Line("Off", Tone.NEUTRAL)
        !running -> Line("Off", Tone.NEUTRAL)
        health.state == MonitorState.ACTIVE -> Line("Running · coverage confirmed", Tone.GOOD)
        health.state == MonitorState.INTERRUPTED -> Line("Running · interrupted", Tone.REVIEW)
        health.state == MonitorState.DEGRADED -> Line("Running · coverage not confirmed", Tone.REVIEW)
        else -> Line("Starting · coverage not confirmed", Tone.NEUTRAL)
    }

    fun away(running: Boolean, away: Boolean, health: Health): Line = when {
        // Only a running monitor with away mode on counts as On.
        !(running && away) -> Line("Off", Tone.NEUTRAL)
        health.state == MonitorState.INTERRUPTED || health.state == MonitorState.DEGRADED ->
            Line("On · needs review", Tone.REVIEW)
        else -> Line("On", Tone.GOOD)
    }

    /** Session duration readout. */
    fun session(running: Boolean, elapsedMillis: Long): Line =
        if (!running) Line("Not running", Tone.NEUTRAL)
        else Line("Running · ${clock(elapsedMillis)}", Tone.NEUTRAL)

    /** Coverage summary. */
    fun coverage(running: Boolean, health: Health): Line = when {
        !running -> Line("None (not running)", Tone.NEUTRAL)
        health.state == MonitorState.ACTIVE -> Line("Confirmed", Tone.GOOD)
        health.state == MonitorState.INTERRUPTED -> Line("Interrupted", Tone.REVIEW)
        else -> Line("Not confirmed", Tone.REVIEW)
    }

    /**
     * Whole minutes split into hours and minutes, with seconds dropped: 3,725,000 ms is 62
     * minutes, shown as 1:02. Negative input shows 0:00, and hours have no upper bound.
     */
    fun clock(millis: Long): String {
        val minutes = (millis.coerceAtLeast(0) / 60_000)
        return "%d:%02d".format(minutes / 60, minutes % 60)
    }
}
