/*
 * Holds the one deferred lock that MainActivity leaves behind when LockPolicy.onLeave decides to
 * wait. begin posts the lock on a main-thread Handler to run once the delay has passed. resume, on
 * coming back, drops the lock if the return still falls inside the window and runs it at once if
 * not: Handler time stops while the phone sleeps, so the elapsed-time check is what holds the
 * window. expireNow runs a pending lock immediately. The delay is the user's LockDelay choice,
 * kept by name under lock_delay in the app's preferences (fieldwatch_prefs); with none stored it is
 * IMMEDIATELY.
 */
package com.sollemex.fieldwatch.lock

import android.content.Context
import android.os.Handler
import android.os.SystemClock

/** The pending auto-lock. Every call comes from the main thread. */
object AutoLock {
    private const val PREFS_NAME = "fieldwatch_prefs"
    private const val KEY_LOCK_DELAY = "lock_delay"

    private var pending: (() -> Unit)? = null
    private var handler: Handler? = null
    private var windowMillis = 0L
    private var leftAtElapsed = 0L
    private val expire = Runnable { expireNow() }

    /** The chosen delay; a missing or unknown choice is IMMEDIATELY. */
    fun delay(context: Context): LockDelay = LockDelay.fromName(
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LOCK_DELAY, null)
    )

    /**
     * Starts waiting: [onExpire] (which reads views) runs on [context]'s main thread after
     * [millis], unless resume or expireNow comes first. A lock already waiting is replaced.
     */
    fun begin(context: Context, millis: Long, onExpire: () -> Unit) {
        handler?.removeCallbacks(expire)
        pending = onExpire
        windowMillis = millis
        leftAtElapsed = SystemClock.elapsedRealtime()
        handler = Handler(context.mainLooper).also { it.postDelayed(expire, millis) }
    }

    /** The user is back: inside the window nothing locks; past it (asleep meanwhile) it locks now. */
    fun resume() {
        val action = pending ?: return
        handler?.removeCallbacks(expire)
        pending = null
        if (!LockPolicy.withinWindow(windowMillis, leftAtElapsed, SystemClock.elapsedRealtime())) action()
    }

    fun isPending(): Boolean = pending != null

    /** Runs the waiting lock now, if there is one. */
    fun expireNow() {
        handler?.removeCallbacks(expire)
        val action = pending
        pending = null
        action?.invoke()
    }
}
