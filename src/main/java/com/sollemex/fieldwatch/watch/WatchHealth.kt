/*
 * Turns a snapshot of facts about the watch into a MonitorState and a list of plain-language
 * reasons, keeping no state between calls. assess works in a fixed order: a stopped watch wins
 * outright, away mode returns early, hard blockers give INTERRUPTED, and otherwise collected
 * caveats give DEGRADED, or ACTIVE when there are none. The public constants hold the shared
 * limits, and usableFix applies the fix-age and accuracy limits for callers that judge positions.
 */
package com.sollemex.fieldwatch.watch

/**
 * Takes a snapshot of what is known about the watch and decides which
 * MonitorState it is in, with the reasons behind it.
 *
 * No android.* imports; gathering the snapshot (the clock, the radio,
 * permissions, timestamps) happens at the edges, so this logic can be tested
 * on its own. When anything is in doubt it reports DEGRADED, not ACTIVE.
 */
object WatchHealth {

    /** A scheduled check later than this is reported as late. */
    const val LATE_TICK_MILLIS = 10 * 60_000L

    /** A last restart of listening older than this is reported. */
    const val STALE_RESTART_MILLIS = 30 * 60_000L

    /** No scan result of any kind for this long, with all-devices mode on,
        is reported as unusual silence. */
    const val ALL_DEVICES_SILENCE_MILLIS = 10 * 60_000L

    /**
     * How recent the last proof of reception (a Bluetooth signal of any kind)
     * must be. Beyond this the watch cannot show that it is still receiving,
     * so it says so.
     */
    const val RECEIVE_PROOF_MAX_AGE_MILLIS = 20 * 60_000L

    /** Position fixes older than this are not usable. */
    const val MAX_FIX_AGE_MILLIS = 2 * 60_000L

    /** Position fixes with a reported accuracy at or above this are not usable. */
    const val MAX_FIX_ACCURACY_METRES = 100f

    /**
     * Facts gathered at the edge (service, alarm listener, permission checks).
     * Nullable fields mean "not observed":
     *  - restartAgeMillis: null when no restart age is known; no claim is made.
     *  - alarmDelayMillis: null unless a scheduled check's delay is known.
     *  - fixAgeMillis: milliseconds since the last position fix; null when
     *    there is none.
     *  - receiveProofAgeMillis: milliseconds since any Bluetooth signal was
     *    heard; null when none has been heard yet.
     *  - away: when set, only the late-check and movement-detection caveats
     *    are assessed.
     *  - motionAvailable: null = unknown; false = movement detection is not
     *    available.
     */
    data class Input(
        val running: Boolean,
        val bluetoothOn: Boolean,
        val scanPermission: Boolean,
        val lastScanStartOk: Boolean?,
        val restartAgeMillis: Long?,
        val alarmDelayMillis: Long?,
        val locationPermission: Boolean,
        val locationOn: Boolean,
        val fixAgeMillis: Long?,
        val notificationsAllowed: Boolean,
        val allDevices: Boolean = false,
        val silenceMillis: Long? = null,
        val receiveProofAgeMillis: Long? = null,
        val away: Boolean = false,
        val motionAvailable: Boolean? = null,
    )

    fun assess(i: Input): Health {
        /**
         * STOPPED outranks every other fact and carries no details, so nothing else in the
         * snapshot is read.
         */
        if (!i.running) return Health(MonitorState.STOPPED)

        /**
         * This branch returns before the blocker checks, so Bluetooth being off or scanning not
         * being allowed never yields INTERRUPTED while away.
         */
        if (i.away) {
            // While away only a late check or missing movement detection is reported.
            val details = buildList {
                // The test is strictly greater, so exactly 600_000 ms is not reported; 659_999 ms
                // is reported as "10 min" because the division truncates.
                i.alarmDelayMillis?.takeIf { it > LATE_TICK_MILLIS }?.let {
                    add("The phone ran the last scheduled check ${it / 60_000} min late")
                }
                // Only an explicit false adds the caveat; null (unknown) adds nothing.
                if (i.motionAvailable == false) {
                    add("Movement detection is not available on this phone, so movement will not be recorded")
                }
            }
            return Health(if (details.isEmpty()) MonitorState.ACTIVE else MonitorState.DEGRADED, details)
        }

        // Blockers: a hard reason the watch cannot listen at all.
        val blockers = buildList {
            if (!i.bluetoothOn) add("Bluetooth is off")
            if (!i.scanPermission) add("Bluetooth scanning is not allowed")
            if (i.lastScanStartOk == false) add("The last attempt to start listening failed")
        }
        /**
         * Every blocker is collected first so all of them are shown together; the caveats below
         * are then skipped entirely.
         */
        if (blockers.isNotEmpty()) return Health(MonitorState.INTERRUPTED, blockers)

        // Degraded: it can listen, but with known caveats.
        val details = buildList {
            i.alarmDelayMillis?.takeIf { it > LATE_TICK_MILLIS }?.let {
                add("The phone ran the last scheduled check ${it / 60_000} min late")
            }
            // A null restart age adds nothing, and a restart 1_800_000 ms (30 min) ago is still
            // within the limit.
            i.restartAgeMillis?.takeIf { it > STALE_RESTART_MILLIS }?.let {
                add("Listening was last restarted ${it / 60_000} min ago")
            }
            when {
                // The when adds at most one location caveat, the first that matches; with no
                // permission and location off, only the permission line appears.
                !i.locationPermission -> add("Location is not allowed, so movement cannot be measured")
                !i.locationOn -> add("Location is switched off, so movement cannot be measured")
                // A missing fix counts as stale; 120_000 ms passes while 120_001 ms is reported.
                i.fixAgeMillis == null || i.fixAgeMillis > MAX_FIX_AGE_MILLIS ->
                    add("No recent position fix, so movement may not be measured")
            }
            // This check does not stop the state from being ACTIVE elsewhere; it only adds to the
            // caveats, like the others.
            if (!i.notificationsAllowed) add("Notifications are off, so alerts cannot show")
            // Proof of reception is judged only with all-devices mode off; with it on,
            // silenceMillis is used instead. Because receiveProofAgeMillis defaults to null, a
            // caller that omits it is reported as not confirmed yet.
            if (!i.allDevices) {
                when {
                    i.receiveProofAgeMillis == null ->
                        add("Not confirmed yet: no Bluetooth signal of any kind has been heard since the watch started, so it cannot show that it is receiving")
                    // After the null branch, the age is a non-null Long; for example, 1_500_000 ms
                    // exceeds 1_200_000 and is reported as 25 min.
                    i.receiveProofAgeMillis > RECEIVE_PROOF_MAX_AGE_MILLIS ->
                        add("No Bluetooth signal of any kind was heard for ${i.receiveProofAgeMillis / 60_000} min, so the watch cannot show that it is still receiving (a very quiet place, or the phone paused scanning)")
                }
            }
            // A null silenceMillis adds nothing, so silence is reported only when the caller
            // measures it.
            if (i.allDevices) {
                // With all-devices mode on, long silence suggests the scan has paused.
                i.silenceMillis?.takeIf { it > ALL_DEVICES_SILENCE_MILLIS }?.let {
                    add("No Bluetooth signal of any kind was heard for ${it / 60_000} min, which is unusual with all-devices mode on (the scan may have paused)")
                }
            }
        }
        /**
         * A single caveat of any kind is enough to make the state DEGRADED.
         */
        return Health(if (details.isEmpty()) MonitorState.ACTIVE else MonitorState.DEGRADED, details)
    }

    /** A fix is usable when it is no older than MAX_FIX_AGE_MILLIS and its
        accuracy is unknown or better than MAX_FIX_ACCURACY_METRES. */
    fun usableFix(ageMillis: Long, accuracyMetres: Float?): Boolean =
        ageMillis in 0..MAX_FIX_AGE_MILLIS && (accuracyMetres == null || accuracyMetres < MAX_FIX_ACCURACY_METRES)
}
