/*
 * Checks SessionManager's timeout rules with a clock the test moves by hand. The session rotates
 * after more than 15 minutes idle, seen on the next activity, or once it is more than an hour old,
 * seen on the next getSessionId.
 */
package com.mirora.android.sdk.internal.session

import com.mirora.android.sdk.internal.infrastructure.clock.IClock
import com.mirora.android.sdk.model.MiroraOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    /**
     * All three clock readings return the same now, so the rules behave the same whichever clock
     * SessionManager reads.
     */
    private class FakeClock(var now: Long = 1_000_000L) : IClock {
        override val currentTimeMillis get() = now
        override val elapsedRealtimeMillis get() = now
        override val uptimeMillis get() = now
    }

    private val clock = FakeClock()
    private val manager = SessionManager(MiroraOptions(applicationName = "app"), clock, initialSampledIn = true)

    @Test
    fun idlePastFifteenMinutesRotatesTheSessionOnTheNextActivity() {
        val first = manager.getSessionId()
        // Starting at 1,000,000 ms, exactly 900,000 ms later is still within the idle limit.
        clock.now += 15 * 60 * 1000
        manager.updateLastUserActivityDetected()
        assertEquals("exactly at the bound the session goes on", first, manager.getSessionId())

        clock.now += 15 * 60 * 1000 + 1
        manager.updateLastUserActivityDetected()
        assertNotEquals(first, manager.getSessionId())
    }

    @Test
    fun aSessionOlderThanAnHourRotates() {
        val first = manager.getSessionId()
        clock.now += 60 * 60 * 1000
        // Going from 1,000,000 to 4,600,000 ms is exactly an hour, and the session is kept. At
        // 4,600,001 it rotates, and the new creation time is that same value.
        assertEquals("exactly an hour old the session goes on", first, manager.getSessionId())

        clock.now += 1
        val second = manager.getSessionId()
        assertNotEquals(first, second)
        assertEquals(clock.now, manager.sessionCreationTimeMillis)
    }
}
