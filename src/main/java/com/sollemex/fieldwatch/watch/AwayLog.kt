/*
 * Keeps an in-memory list of away-mode events in the order they were added. Repeats of a type are
 * throttled by elapsed time. Once the list passes MAX_EVENTS, the oldest non-SET entry is trimmed.
 * Every method is synchronized, so the list, the throttle map and the dropped count change
 * together.
 */
package com.sollemex.fieldwatch.watch

/**
 * Bounded, throttled timeline of away-mode events.
 */
class AwayLog {
    data class Event(val type: AwayType, val wall: Long, val elapsed: Long = wall)

    private val list = ArrayList<Event>()
    var dropped: Int = 0
        private set
    private val lastAccepted = HashMap<AwayType, Long>() // elapsed-millis throttle clock

    /**
     * Append [type] at [wall], throttled: a repeat of the same type inside
     * [THROTTLE_MILLIS] (in real elapsed time) is discarded so a noisy action
     * cannot flood the timeline. SET and SHUTDOWN are never throttled.
     * Returns whether the event was accepted.
     */
    @Synchronized
    fun add(type: AwayType, wall: Long, elapsed: Long = wall): Boolean {
        val critical = type == AwayType.SET || type == AwayType.SHUTDOWN
        val last = lastAccepted[type]
        // The window runs from the last accepted event. If the last was at 10000, an event at
        // 50000 (a gap of 40000) is discarded, and one at 70000 (a gap of 60000) is kept. A
        // negative difference also passes.
        if (!critical && last != null && elapsed - last in 0 until THROTTLE_MILLIS) return false
        lastAccepted[type] = elapsed
        list.add(Event(type, wall, elapsed))
        if (list.size > MAX_EVENTS) {
            // Drop the oldest event that is not an away-mode start marker.
            val idx = list.indexOfFirst { it.type != AwayType.SET }
            if (idx >= 0) { list.removeAt(idx); dropped += 1 }
        }
        return true
    }

    @Synchronized
    fun events(): List<Event> = list.toList()

    @Synchronized
    fun clear() {
        list.clear()
        lastAccepted.clear()
        dropped = 0
    }

    companion object {
        const val MAX_EVENTS = 500
        const val THROTTLE_MILLIS = 60 * 1000L
    }
}
