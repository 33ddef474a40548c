/*
 * Tests AutoLock, which runs a lock callback once a chosen delay has passed after begin. The delay
 * is counted on the paused Robolectric main looper, so each test moves time forward with idleFor.
 * resume either cancels a pending lock that is still inside its window, or locks at once when the
 * elapsed clock shows the window has passed. expireNow runs a pending lock straight away. AutoLock
 * is called without an instance, so its pending state lasts across tests, and tearDown flushes it.
 */
package com.sollemex.fieldwatch.lock

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AutoLockTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Counts how many times the lock callback ran. JUnit makes a new test instance for each test,
     * so every test starts this at 0.
     */
    private var locks = 0

    /**
     * Runs any lock still pending, so a lock scheduled by one test cannot fire during the next.
     */
    @After fun tearDown() = AutoLock.expireNow()

    /**
     * Moves the main looper clock forward by millis and runs every Handler task that falls due in
     * that time.
     */
    private fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test fun delayComesFromThePreferencesAndDefaultsToImmediately() {
        // With no stored preference the delay reads as IMMEDIATELY.
        assertEquals(LockDelay.IMMEDIATELY, AutoLock.delay(context))
        // The delay is stored as the enum's name under "lock_delay" in "fieldwatch_prefs". commit
        // writes synchronously, so the next read sees it.
        context.getSharedPreferences("fieldwatch_prefs", Context.MODE_PRIVATE).edit().putString("lock_delay", "MINUTES_2").commit()
        assertEquals(LockDelay.MINUTES_2, AutoLock.delay(context))
    }

    @Test fun locksOnceTheDelayHasPassed() {
        // After begin, a lock is pending until it fires, resume clears it, or expireNow runs it.
        AutoLock.begin(context, 30_000) { locks++ }
        assertTrue(AutoLock.isPending())
        pass(29_000)
        assertEquals(0, locks)
        // 29,000 + 2,000 = 31,000 ms, which passes the 30,000 ms delay, so the callback runs
        // exactly once and nothing stays pending.
        pass(2_000)
        assertEquals(1, locks)
        assertFalse(AutoLock.isPending())
    }

    @Test fun returningInsideTheWindowKeepsTheVaultOpen() {
        AutoLock.begin(context, 30_000) { locks++ }
        pass(10_000)
        // Coming back at 10,000 of 30,000 ms cancels the lock. The 60,000 ms that follow show no
        // timer is left to fire.
        AutoLock.resume()
        pass(60_000)
        assertEquals(0, locks)
        assertFalse(AutoLock.isPending())
    }

    @Test fun returningAfterTheWindowLocksEvenIfThePhoneSlept() {
        AutoLock.begin(context, 30_000) { locks++ }
        // Deep sleep moves elapsed time but not Handler time, so only resume can notice.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(5))
        assertEquals(0, locks)
        // 5 minutes is 300,000 ms, well past the 30,000 ms window, so resume runs the lock itself.
        AutoLock.resume()
        assertEquals(1, locks)
    }

    @Test fun expireNowRunsAPendingLockAtOnce() {
        AutoLock.begin(context, 120_000) { locks++ }
        AutoLock.expireNow()
        // The second call finds nothing pending, so the count stays at 1.
        AutoLock.expireNow()
        assertEquals(1, locks)
    }
}
