/*
 * Lists the lock delays offered to the user, each with its wait in milliseconds and its display
 * label.
 */
package com.sollemex.fieldwatch.lock

/** How long to wait before the vault locks. */
enum class LockDelay(val millis: Long, val label: String) {
    IMMEDIATELY(0L, "Immediately"),
    SECONDS_30(30_000L, "After 30 seconds"),
    MINUTES_2(120_000L, "After 2 minutes"),
    MINUTES_5(300_000L, "After 5 minutes");

    companion object {
        /**
         * A null or unknown name falls back to IMMEDIATELY, the strictest setting.
         */
        fun fromName(name: String?) = entries.firstOrNull { it.name == name } ?: IMMEDIATELY
    }
}
