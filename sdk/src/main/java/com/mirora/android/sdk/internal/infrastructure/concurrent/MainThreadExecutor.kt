/*
 * Lets any thread run a block on the main looper and get its value within a bounded wait. On the
 * main thread the block runs inline, because posting and then waiting would block the very thread
 * that must run it. Elsewhere the block is posted and the caller waits on a one-count latch.
 * runSafely turns throwables into null on both paths.
 */
package com.mirora.android.sdk.internal.infrastructure.concurrent

import android.os.Handler
import android.os.Looper
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs a block on the main thread from any thread, returning its result.
 *
 * The calling thread blocks until the block completes or the timeout elapses.
 * If the timeout fires, the block may still complete later; its result is
 * ignored and the caller receives null.
 */
internal object MainThreadExecutor {

    private val mainHandler = Handler(Looper.getMainLooper())

    private const val DEFAULT_TIMEOUT_MS = 2000L

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun <T> runOnMainBlocking(timeoutMs: Long = DEFAULT_TIMEOUT_MS, block: () -> T): T? {
        if (isMainThread()) return runSafely(block)

        // Written on the main thread and read by the caller after await; the latch countdown
        // orders that write before the read.
        var result: T? = null
        val latch = CountDownLatch(1)

        mainHandler.post {
            try {
                result = runSafely(block)
            } finally {
                // Releasing the latch in finally means the waiter is freed even if the posted
                // lambda itself fails.
                latch.countDown()
            }
        }

        // On timeout the block may still run later; its result is ignored.
        return if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) result else null
    }

    private fun <T> runSafely(block: () -> T): T? = try {
        block()
    } catch (t: Throwable) {
        LogcatLogger.error("MainThreadExecutor: block threw, dropping result", t)
        null
    }
}
