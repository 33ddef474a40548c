/*
 * Lists the away-mode event kinds. Their declaration order sets the order of the report summary,
 * and SET is only a start marker that reports skip and trimming keeps.
 */
package com.sollemex.fieldwatch.watch

/** Kinds of evidence the monitor can observe, each with its report phrase. */
enum class AwayType(val phrase: String) {
    SET("Away mode turned on"),
    SCREEN_ON("Screen turned on"),
    UNLOCKED("Phone unlocked"),
    POWER_ON("Power connected"),
    POWER_OFF("Power disconnected"),
    USB("USB connected"),
    MOVED("Movement detected"),
    SHUTDOWN("Phone shutting down"),
    AIRPLANE_ON("Airplane mode turned on"),
    AIRPLANE_OFF("Airplane mode turned off"),
    UNLOCK_FAILED("Unlock attempt failed")
}
