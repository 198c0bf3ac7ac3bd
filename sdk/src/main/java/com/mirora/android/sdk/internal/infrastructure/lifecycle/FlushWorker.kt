/*
 * Runs as a WorkManager coroutine job, enqueued under WORK_NAME by BackgroundFlushScheduler when
 * the process goes to the background. Each run checks the attempt count, then whether the SDK is
 * initialized, then turns the callback-based SDKManager.flush into a suspension with a time limit.
 * Ordinary exceptions become a retry, while cancellation is rethrown.
 */
package com.mirora.android.sdk.internal.infrastructure.lifecycle

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.internal.manager.SDKManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Flushes the SDK's pending telemetry in the background.
 *
 * Returns [Result.retry] while the SDK is not initialized or the flush fails,
 * and gives up with [Result.failure] after [MAX_ATTEMPTS] runs. The flush is
 * awaited for at most [FLUSH_TIMEOUT_SECONDS] seconds.
 */
internal class FlushWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            // runAttemptCount starts at 0, so with MAX_ATTEMPTS of 3, runs 0, 1 and 2 flush and
            // the fourth run (count 3) fails at once.
            if (runAttemptCount >= MAX_ATTEMPTS) {
                LogcatLogger.debug("giving up after $MAX_ATTEMPTS attempts")
                return Result.failure()
            }
            if (!SDKManager.isInitialized()) {
                LogcatLogger.debug("SDK not initialized, will retry")
                return Result.retry()
            }
            // Null means the 15-second limit passed before the flush callback resumed the
            // coroutine.
            val completed = withTimeoutOrNull(FLUSH_TIMEOUT_MS) {
                suspendCancellableCoroutine<Unit> { cont ->
                    SDKManager.flush { cont.resume(Unit) }
                }
            }
            if (completed != null) {
                LogcatLogger.debug("flush completed")
            } else {
                LogcatLogger.debug("flush still exporting after ${FLUSH_TIMEOUT_SECONDS}s, no longer waiting")
            }

            // A timed-out wait also counts as success, so it does not cause a retry.
            Result.success()
        } catch (e: CancellationException) {
            LogcatLogger.debug("cancelled during flush")
            // Rethrown so cancelling the worker is not turned into a retry by the next catch.
            throw e
        } catch (e: Exception) {
            LogcatLogger.debug("flush failed: ${e.message}, will retry")
            Result.retry()
        }
    }

    companion object {
        const val WORK_NAME = "mirora_background_flush"
        const val MAX_ATTEMPTS = 3
        private const val FLUSH_TIMEOUT_SECONDS = 15L
        private const val FLUSH_TIMEOUT_MS = FLUSH_TIMEOUT_SECONDS * 1000L
    }
}
