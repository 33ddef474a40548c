/*
 * Turns a list of sightings into follow findings. evaluate groups the sightings by key and passes
 * each group to evaluateKey. evaluateKey sorts the group by elapsed time, counts independent
 * windows, and finds the greatest distance between two located sightings that are far enough apart
 * in time. It then picks a level using thresholds chosen by whether the earliest sighting is a
 * tracker. Results are sorted by ORDER: moved-with-you findings come before stayed-near ones, then
 * more windows first, then by key. An optional Work instance is shared across every key in one
 * call and only tallies distance comparisons.
 */
package com.sollemex.fieldwatch.watch

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure "your device moved" detection from a *sampled* event stream. Kept free
 * of any Android, journal or location dependency so it is unit-testable. All
 * thresholds are named constants here.
 *
 * Detection is deliberately conservative: it reports when an identifier was
 * heard in **at least [MIN_WINDOWS] independent windows** and the phone itself
 * moved **[MIN_METRES]** or more between two located hearings at least
 * **[MIN_MOVED_MINUTES]** minutes apart. Ordinary devices use the stricter
 * ORDINARY_ thresholds.
 */
object FollowDetector {

    /**
     * Tracker threshold: a follow warning requires the identifier to be heard
     * in at least this many independent windows.
     *
     * A device heard in consecutive seconds of one [WINDOW_MILLIS] window
     * counts once; the same device in [MIN_WINDOWS] different windows counts
     * [MIN_WINDOWS].
     */
    const val MIN_WINDOWS: Int = 3

    /** Tracker threshold: minimum time between the two located hearings compared for movement. */
    const val MIN_MOVED_MINUTES: Long = 15

    /** Tracker threshold: minimum observer movement between located hearings. */
    const val MIN_METRES: Int = 400

    /** Hard window length used to count independent windows. */
    const val WINDOW_MILLIS: Long = 60_000

    /**
     * Ordinary-device thresholds. These stricter values apply only to devices
     * with no tracker identity; tracker detection uses the values above.
     */
    const val ORDINARY_MIN_WINDOWS: Int = 4

    /** Ordinary-device minimum time between the two located hearings compared for movement. */
    const val ORDINARY_MIN_MOVED_MINUTES: Long = 20

    /** Ordinary-device minimum observer movement. */
    const val ORDINARY_MIN_METRES: Int = 800

    /**
     * STAYED-NEAR fallback: a tracker seen in at least [MIN_WINDOWS] windows
     * over [MIN_STAYED_MINUTES] minutes or more, with too few located fixes for
     * the movement test, is reported as *stayed near* — weaker, and worded so.
     */
    const val MIN_STAYED_MINUTES: Long = 30

    /** Deterministic order — level, windows desc, key. */
    val ORDER = compareBy<FollowFinding>({ it.level.ordinal })
        .thenByDescending { it.windows }.thenBy { it.key }

    /** Groups sightings by key, evaluates each key and returns the findings in [ORDER]. */
    fun evaluate(sightings: List<Sighting>, work: Work? = null): List<FollowFinding> =
        sightings.groupBy { it.key }.mapNotNull { (_, all) ->
            evaluateKey(all, work)
        }.sortedWith(ORDER)

    /** Evaluates one key's sightings. */
    fun evaluateKey(all: List<Sighting>, work: Work? = null): FollowFinding? {
        // An empty list gives no finding. evaluate never passes one, because groupBy only creates
        // non-empty groups, but a direct caller may.
        if (all.isEmpty()) return null
        // Sorting by elapsed realtime makes first and last the earliest and latest hearings. Both
        // the window count and the pairing sweep below depend on this order.
        val seen = all.sortedBy { it.elapsedMillis }
        val first = seen.first()
        val last = seen.last()

        // Independent windows: a new window starts at a sighting at least
        // one hard window after the previous counted window started.
        var windows = 0
        // The subtraction from Long.MIN_VALUE never runs, because the windows == 0 test
        // short-circuits for the first sighting. Example: sightings at 0 s, 30 s, 70 s, 100 s and
        // 140 s start windows at 0, 70 and 140, giving 3. The sighting at 100 s is only 30 s after
        // 70 s, so it starts none.
        var windowStart = Long.MIN_VALUE
        for (sighting in seen) {
            if (windows == 0 || sighting.elapsedMillis - windowStart >= WINDOW_MILLIS) {
                windows += 1
                windowStart = sighting.elapsedMillis
            }
        }

        // The device class is taken from the earliest sighting.
        val tracker = first.tracker

        // A tracker needs 400 m and 3 windows; an ordinary device needs 800 m and 4.
        val requiredMetres = if (tracker) MIN_METRES else ORDINARY_MIN_METRES
        val requiredWindows = if (tracker) MIN_WINDOWS else ORDINARY_MIN_WINDOWS

        // Movement with the observer: any two located sightings at least the
        // span apart in time may be paired. `seen` is elapsed-ordered, so a
        // two-pointer sweep visits only the pairs at least the span apart.
        // (Correct because the span is fixed: once delta >= span, it stays
        // >= span for this anchor.)
        var maxMetres = 0
        // Only sightings with both coordinates take part, which is what lets the !! operators
        // below hold.
        val located = seen.filter { it.lat != null && it.lon != null }
        // Converts minutes to milliseconds: 15 min becomes 900,000 ms for a tracker, and 20 min
        // becomes 1,200,000 ms otherwise.
        val spanMillis = (if (tracker) MIN_MOVED_MINUTES else ORDINARY_MIN_MOVED_MINUTES) * 60_000
        var j = 0
        for (a in located) {
            // j only moves forward across anchors. It stops at the first sighting at least
            // spanMillis after a, so every later index also qualifies. Example for a tracker with
            // points at 0, 5, 16 and 22 min: anchor 0 pairs with 16 and 22, anchor 5 pairs with
            // 22, and anchors 16 and 22 pair with nothing.
            while (j < located.size && located[j].elapsedMillis - a.elapsedMillis < spanMillis) j++
            for (idx in j until located.size) {
                val b = located[idx]
                // Adds one per pair examined when a Work is supplied; without one, nothing is
                // recorded.
                work?.comparisons = work?.let { it.comparisons + 1L } ?: 0L
                maxMetres = maxOf(maxMetres, metres(a.lat!!, a.lon!!, b.lat!!, b.lon!!))
            }
        }
        // The label comes from the latest hearing, while key, device class and start time come
        // from the earliest. spanMs covers all hearings, located or not.
        val label = last.label
        val spanMs = last.elapsedMillis - first.elapsedMillis
        return when {
            // Movement is tested first, so it wins over the fallback. STAYED_NEAR needs fewer than
            // two located hearings, so a tracker with two or more fixes that moved too little gets
            // no finding at all. Example: a tracker heard in 3 windows over 35 min with one fix is
            // reported as stayed near.
            maxMetres >= requiredMetres && windows >= requiredWindows ->
                FollowFinding(first.key, label, FollowLevel.MOVED_WITH_YOU,
                    first.elapsedMillis, last.elapsedMillis, windows,
                    maxMetres, first.timeMillis, last.timeMillis, tracker = tracker)
            // Without observer movement the warning must not claim it —
            // and without tracker coverage it must not claim a tracker at all.
            tracker && windows >= MIN_WINDOWS && spanMs >= MIN_STAYED_MINUTES * 60_000 &&
                located.size < 2 ->
                FollowFinding(first.key, label, FollowLevel.STAYED_NEAR,
                    first.elapsedMillis, last.elapsedMillis, windows,
                    metres = null, first.timeMillis, last.timeMillis, tracker = true)
            else -> null
        }
    }

    /** Great-circle distance between two points, in metres. */
    fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
        // Uses the haversine formula with a mean Earth radius in metres. toInt truncates the
        // result. Example: 0.01 degrees of latitude gives about 1,112 m, which passes both the 400
        // m and 800 m thresholds.
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        return (r * 2 * asin(sqrt(a))).toInt()
    }

    /** Counts the observer-movement pair comparisons one evaluation performs. */
    class Work { var comparisons: Long = 0 }
}
