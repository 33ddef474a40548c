/*
 * Holds side-effect-free locking rules. onLeave chooses between locking now and waiting when an
 * activity leaves the foreground, and withinWindow tells whether a later return still falls inside
 * the grace period.
 */
package com.sollemex.fieldwatch.lock

/** Pure decisions for when the vault locks. */
object LockPolicy {

    enum class Decision { LOCK_NOW, WAIT }

    /**
     * An activity has left the foreground: wait only when the chosen delay is
     * non-zero, the screen is still on, the activity is not finishing, and no
     * note is being written. Everything else locks immediately.
     */
    fun onLeave(
        delay: LockDelay,
        screenOn: Boolean,
        finishing: Boolean,
        noteInProgress: Boolean,
    ): Decision = if (delay == LockDelay.IMMEDIATELY || !screenOn || finishing || noteInProgress)
        Decision.LOCK_NOW else Decision.WAIT

    /**
     * Is the time since leaving still inside the window? A negative span is
     * never inside it.
     */
    fun withinWindow(windowMillis: Long, leftAtElapsed: Long, nowElapsed: Long): Boolean =
        windowMillis > 0 && (nowElapsed - leftAtElapsed) in 0..windowMillis
}
