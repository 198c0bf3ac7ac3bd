package com.mirora.android.sdk.internal.infrastructure.lifecycle

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.internal.manager.SDKManager
import java.util.concurrent.TimeUnit

/**
 * Flushes telemetry when the process goes to the background, by observing
 * [onStop] on the [ProcessLifecycleOwner] lifecycle.
 *
 * Sends the buffered telemetry right away, then enqueues a [FlushWorker]
 * that needs a network connection and retries with exponential backoff.
 */
internal object BackgroundFlushScheduler : DefaultLifecycleObserver {

    @Volatile
    private var application: Application? = null

    @Synchronized
    fun register(application: Application) {
        // Later calls are ignored, even with a different Application, until unregister clears the
        // field.
        if (this.application != null) {
            return
        }
        this.application = application
        // Lifecycle observers are expected to be added and removed on the main thread.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        LogcatLogger.debug("background flush scheduler registered")
    }

    /** Removes the process-lifecycle observer, cancels pending work and clears state. */
    @Synchronized
    fun unregister() {
        val app = application ?: return
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        // Runs before the field is cleared because WorkManager needs the Application as its
        // context.
        cancelBackgroundFlush(app)
        application = null
        LogcatLogger.debug("background flush scheduler unregistered")
    }

    /**
     * Flushes right away while the process is still alive, then schedules a worker as backup in
     * case that send does not get through.
     */
    override fun onStop(owner: LifecycleOwner) {
        flushNow()
        enqueueBackgroundFlush()
    }

    /** Asks the SDK to flush pending telemetry immediately. */
    private fun flushNow() {
        try {
            // Errors are swallowed so the worker is still enqueued after this.
            SDKManager.flush()
        } catch (e: Exception) {
            LogcatLogger.warn("immediate background flush failed: ${e.message}")
        }
    }

    /**
     * Schedules (or reschedules) [FlushWorker];
     * [androidx.work.ExistingWorkPolicy.REPLACE] keeps a single pending request for our unique [FlushWorker.WORK_NAME].
     */
    private fun enqueueBackgroundFlush() {
        // This is null after unregister, so a late onStop schedules nothing.
        val app = application ?: return
        try {
            val request = OneTimeWorkRequestBuilder<FlushWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    15,
                    TimeUnit.MINUTES,
                )
                .build()

            // REPLACE cancels any pending or running request. Each move to the background
            // therefore starts again with an attempt count of 0.
            WorkManager.getInstance(app)
                .enqueueUniqueWork(
                    FlushWorker.WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    request,
                )
            LogcatLogger.debug("background flush enqueued")
        } catch (e: Exception) {
            LogcatLogger.warn("failed to enqueue background flush: ${e.message}")
        }
    }

    private fun cancelBackgroundFlush(app: Application) {
        try {
            WorkManager.getInstance(app).cancelUniqueWork(FlushWorker.WORK_NAME)
        } catch (e: Exception) {
            LogcatLogger.warn("failed to cancel background flush: ${e.message}")
        }
    }
}
