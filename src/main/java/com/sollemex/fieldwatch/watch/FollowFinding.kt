/*
 * Holds one key's result from FollowDetector and renders it as text. describe gives a one-line
 * summary. evidence builds an Evidence record whose wording depends first on the tracker flag and
 * then on the level. The wall-clock fields default to the elapsed values and are not read by any
 * of the text, which uses minutes derived from the elapsed span. Both tracker wordings share
 * COVERAGE, while the ordinary-device wording carries its own coverage text.
 */
package com.sollemex.fieldwatch.watch

import com.sollemex.fieldwatch.sweep.Evidence

/**
 * A conservative finding — which device, what was established, the evidence.
 * Deliberately narrow: it reports *physical movement near this signal*, not
 * ownership, intent, or a person.
 */
data class FollowFinding(
    val key: String,
    val label: String,
    val level: FollowLevel,
    /** Observer elapsed-realtime millis of the first and last supporting hearing. */
    val firstSeenMillis: Long,
    val lastSeenMillis: Long,
    val windows: Int,
    /** Greatest observer movement measured between located hearings; null = STAYED_NEAR. */
    val metres: Int?,
    /** Wall-clock millis for human display and duration rendering only. */
    val firstWallMillis: Long = firstSeenMillis,
    val lastWallMillis: Long = lastSeenMillis,
    /**
     * Whether the device was heard in a recognized tracker format. Tracker
     * wording applies only when this is true.
     */
    val tracker: Boolean = true,
) {
    /**
     * Integer division truncates: a span of 1,799,999 ms, just under 30 min, shows as 29 min.
     */
    val minutes: Long get() = (lastSeenMillis - firstSeenMillis) / 60_000

    /**
     * The when is exhaustive over FollowLevel, so adding a level stops compilation until it gets a
     * branch here.
     */
    fun describe(): String = when (level) {
        // Only this branch prints metres, which FollowDetector always sets for MOVED_WITH_YOU
        // findings.
        FollowLevel.MOVED_WITH_YOU ->
            "$label: heard $windows times over $minutes min, " +
                "across about $metres m of your movement"
        // STAYED_NEAR leaves out the distance and states that movement was not measured.
        FollowLevel.STAYED_NEAR ->
            "$label: heard $windows times over $minutes min (movement not measured)"
    }

    fun evidence(): Evidence = when {
        // This is checked before the level, so a non-tracker finding always gets the ordinary
        // wording whatever its level.
        !tracker -> ordinaryEvidence()
        // The tracker moved-with-you case. The remaining case, tracker STAYED_NEAR, is handled by
        // the else branch.
        level == FollowLevel.MOVED_WITH_YOU -> Evidence(
            observation = "A signal in a recognized tracker format ($label) was heard $windows " +
                "times over $minutes min, and your phone had moved about $metres m " +
                "between where it was first and last heard.",
            interpretation = "This is the pattern of something travelling with you. Your own tag, " +
                "a companion's, or one in a shared vehicle looks the same, and the signal does " +
                "not show who owns it or why it was nearby.",
            coverage = COVERAGE,
            nextAction = "Look through your bag, pockets and vehicle. If you recognize it, mark it " +
                "as yours. If you cannot find it, keep the watch running and open Protocols.",
        )
        else -> Evidence(
            observation = "A signal in a recognized tracker format ($label) was heard $windows " +
                "times over $minutes min. The phone's position was not measured, so movement " +
                "is unknown.",
            interpretation = "A tag has been within Bluetooth range for a while. At home or at work a " +
                "neighbour's or colleague's tag does this.",
            coverage = COVERAGE,
            nextAction = "If you are somewhere you do not usually spend time, look around you. " +
                "Otherwise move to another place and see whether it is heard again.",
        )
    }

    /**
     * The plain-language basis for an ordinary device. It names what was
     * seen, lists what that commonly is, and is explicit that nothing was
     * identified — who owns it and why it was nearby are not shown. Kept
     * apart from the tracker wording.
     */
    private fun ordinaryEvidence() = Evidence(
        observation = "An unrecognized Bluetooth device ($label) was heard $windows times over " +
            "$minutes min, and your phone had moved about $metres m between where it was " +
            "first and last heard.",
        interpretation = "Something carrying a Bluetooth radio was heard wherever you went. Phones, " +
            "earbuds, watches and cars you pass, or travel with, look the same, and a device " +
            "that changes its address can look like several or be missed. It does not show who " +
            "owns it or why it was nearby.",
        coverage = "All-devices mode hears ordinary Bluetooth advertisements, not every " +
            "device: quiet ones, ones out of range and ones that change address are missed, " +
            "and common ordinary formats are skipped. It may pause with the screen off on " +
            "some phones.",
        nextAction = "An ordinary device is far more likely than a tracker. Look around you and " +
            "through your belongings. If this is noisy, switch back to tracker formats only.",
    )

    /**
     * Private, so only this class's two tracker wordings use it.
     */
    private companion object {
        /** Stated wherever a tracker finding speaks, so nobody misreads its horizon. */
        const val COVERAGE =
            "Only recognized tracker formats are heard, and only while the watch is " +
            "Active. Tags that change their identifier can be missed or appear as two."
    }
}
