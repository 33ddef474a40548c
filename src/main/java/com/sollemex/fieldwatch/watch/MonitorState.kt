/*
 * Names four monitor conditions and gives each its display word; the exhaustive when makes a new
 * constant require its own word.
 */
package com.sollemex.fieldwatch.watch

/** The conditions the monitor can be in. */
enum class MonitorState {
    ACTIVE,

    DEGRADED,

    INTERRUPTED,

    STOPPED;

    /** The word shown for this state. */
    val word: String
        get() = when (this) {
            ACTIVE -> "Active"
            DEGRADED -> "Degraded"
            INTERRUPTED -> "Interrupted"
            STOPPED -> "Stopped"
        }
}
