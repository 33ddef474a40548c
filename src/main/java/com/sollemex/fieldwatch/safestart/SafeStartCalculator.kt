/*
 * Finds the latest time of day to start so that a session plus buffer ends by a return departure,
 * wrapping past midnight, and formats minutes of the day as HH:mm.
 */
package com.sollemex.fieldwatch.safestart

object SafeStartCalculator {
    private const val MINUTES_PER_DAY = 24 * 60

    fun latestSafeStartMinutes(
        returnDepartureMinutesOfDay: Int,
        sessionLengthMinutes: Int,
        bufferMinutes: Int,
    ): Int {
        require(returnDepartureMinutesOfDay in 0 until MINUTES_PER_DAY) { "Choose a valid departure time." }
        require(sessionLengthMinutes >= 0 && bufferMinutes >= 0 && sessionLengthMinutes.toLong() + bufferMinutes < MINUTES_PER_DAY) {
            "Durations must total less than 24 hours."
        }
        val offset = sessionLengthMinutes + bufferMinutes
        // Adding MINUTES_PER_DAY before the second modulo turns a negative remainder into the
        // previous evening: departure 60 (01:00) with offset 90 gives -30, then 1410, which
        // formats as 23:30.
        return ((returnDepartureMinutesOfDay - offset) % MINUTES_PER_DAY + MINUTES_PER_DAY) % MINUTES_PER_DAY
    }

    fun formatMinutesOfDay(minutesOfDay: Int): String {
        require(minutesOfDay in 0 until MINUTES_PER_DAY)
        val hour = minutesOfDay / 60
        val minute = minutesOfDay % 60
        return "%02d:%02d".format(hour, minute)
    }
}
