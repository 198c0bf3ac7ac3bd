/*
 * Reports off-main-thread View access with throttled error logs and tells the caller whether it is
 * on the main thread. One atomic counter numbers every off-main hit across all threads.
 */
package com.mirora.android.sdk.internal.infrastructure.concurrent

import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import java.util.concurrent.atomic.AtomicInteger

/**
 * Warns (loudly at first, then quietly) when a View read runs off the main
 * thread. Skipping the read is left to the caller; the guard just makes the
 * misuse visible so the offending site can be fixed.
 */
internal object MainThreadGuard {

    private val offMainHits = AtomicInteger(0)

    private const val LOUD_OCCURRENCES = 5
    private const val QUIET_INTERVAL = 100

    /**
     * Returns true if the caller is on the main thread, false otherwise
     * (also logging the occurrence so bad sites stay visible).
     */
    fun warnIfOffMainThread(site: String): Boolean {
        if (MainThreadExecutor.isMainThread()) return true

        // incrementAndGet gives each racing thread its own number, so no hit is counted twice.
        val hit = offMainHits.incrementAndGet()
        // Hits 1 to 5 always log; after that only multiples of 100 do, e.g. hit 6 to 99 stay
        // silent and hit 100 logs because 100 % 100 is 0.
        if (hit <= LOUD_OCCURRENCES || hit % QUIET_INTERVAL == 0) {
            LogcatLogger.error(
                message = "Off-main-thread View access at $site on thread " +
                    "'${Thread.currentThread().name}' (occurrence #$hit). " +
                    "View access must run on the main thread.",
                throwable = Throwable("off-main view access trace"),
            )
        }
        return false
    }
}
