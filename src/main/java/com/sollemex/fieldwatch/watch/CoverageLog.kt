/*
 * Builds a coverage history from repeated health samples. record extends the one open interval
 * while state and reasons stay the same. Otherwise it closes that interval at the new sample's
 * time and adds its length to the per-state totals. summary combines those totals with the
 * still-open interval without changing it. All public methods lock the same instance, so the
 * totals, the closed list and the open interval always change together.
 */
package com.sollemex.fieldwatch.watch

/** Records monitoring state as closed, time-ordered intervals.
 *
 * Durations are measured on the elapsed clock; wall-clock timestamps are kept alongside. */
class CoverageLog {
    data class Interval(
        val state: MonitorState,
        val reasons: List<String>,
        val startElapsed: Long,
        val startWall: Long,
        val endElapsed: Long,
        val endWall: Long,
    ) {
        val millis get() = (endElapsed - startElapsed).coerceAtLeast(0)
    }

    data class Summary(
        val activeMillis: Long,
        val degradedMillis: Long,
        val interruptedMillis: Long,
        val gaps: List<Interval>,
    ) { val monitoredMillis get() = activeMillis + degradedMillis }

    private var current: Interval? = null
    private val closed = ArrayList<Interval>()
    private var active = 0L
    private var degraded = 0L
    private var interrupted = 0L

    @Synchronized
    fun record(health: Health, elapsed: Long, wall: Long) {
        val now = current
        // The reasons lists are compared by content. A sample whose reasons differ only in order
        // still starts a new interval.
        if (now != null && now.state == health.state && now.reasons == health.reasons) {
            current = now.copy(endElapsed = elapsed, endWall = wall)
            return
        }
        // The old interval ends at the new sample's time, so the time between two samples goes to
        // the earlier state. After a STOPPED sample nothing is open, and time until the next
        // record is counted nowhere.
        now?.let { close(it.copy(endElapsed = elapsed, endWall = wall)) }
        current = if (health.state == MonitorState.STOPPED) null else
            Interval(health.state, health.reasons, elapsed, wall, elapsed, wall)
    }

    /** `now` extends the current open interval without closing it. */
    @Synchronized
    fun summary(nowElapsed: Long, nowWall: Long): Summary {
        // maxOf keeps a clock reading earlier than the interval's start from ending the open
        // interval before it began.
        val open = current?.copy(
            endElapsed = maxOf(nowElapsed, current!!.startElapsed),
            endWall = nowWall,
        )
        var activeSum = active; var degradedSum = degraded; var interruptedSum = interrupted
        val all = ArrayList(closed)
        if (open != null) {
            when (open.state) {
                MonitorState.ACTIVE -> activeSum += open.millis
                MonitorState.DEGRADED -> degradedSum += open.millis
                MonitorState.INTERRUPTED -> interruptedSum += open.millis
                else -> Unit
            }
            all.add(open)
        }
        // Gaps are taken only from the retained closed intervals plus the open one, at most the
        // newest 10. This means older gaps can be missing from the list while their time is still
        // in the totals.
        val gaps = all.filter {
            it.state == MonitorState.DEGRADED || it.state == MonitorState.INTERRUPTED
        }.takeLast(10)
        return Summary(activeSum, degradedSum, interruptedSum, gaps)
    }

    @Synchronized
    fun clear() {
        current = null
        closed.clear()
        active = 0L
        degraded = 0L
        interrupted = 0L
    }

    /**
     * Example: a DEGRADED interval from elapsed 1000 to 4500 adds 3500 to degraded. STOPPED or any
     * other state adds nothing to the totals but is still kept in the list.
     */
    private fun close(interval: Interval) {
        when (interval.state) {
            MonitorState.ACTIVE -> active += interval.millis
            MonitorState.DEGRADED -> degraded += interval.millis
            MonitorState.INTERRUPTED -> interrupted += interval.millis
            else -> Unit
        }
        closed.add(interval)
        // Keep only the most recent closed intervals; totals still include the dropped ones.
        if (closed.size > MAX_INTERVALS) closed.removeAt(0)
    }

    companion object { const val MAX_INTERVALS = 200 }
}
