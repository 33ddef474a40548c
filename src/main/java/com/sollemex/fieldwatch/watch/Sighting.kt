package com.sollemex.fieldwatch.watch

/**
 * One decoded advertisement: the source's stable key and its label, the time of the event, an
 * approximate RSSI, the optional attached location, and a monotonic clock of the same event.
 *
 * [elapsedMillis] defaults to [timeMillis] when no separate clock is given.
 */
data class Sighting(
    val key: String,
    val label: String,
    val timeMillis: Long,
    val rssi: Int,
    val lat: Double? = null,
    val lon: Double? = null,
    val elapsedMillis: Long = timeMillis,
    /** Whether this sighting counts as a tracker. Defaults to true. */
    val tracker: Boolean = true,
)
