/*
 * Times named operations for the SDK by keeping a lock-guarded map from trimmed key to a start
 * timestamp and a label copy. startMeasurement adds an entry and endMeasurement removes it,
 * returning the elapsed milliseconds. The bound session manager is read under the same lock on
 * both calls, so an idle session clears every entry and blocks new ones. teardown empties the map
 * and unbinds the manager, leaving the tracker reusable after another bindSessionManager.
 */
package com.mirora.android.sdk.internal.features.instrumentations.measurement

import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.internal.session.ISessionManager
import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Tracks user-named time measurements started via [startMeasurement] and stopped via
 * [endMeasurement]. Keys are trimmed before use; blank keys are ignored. The duration
 * is computed from a nanosecond `System.nanoTime()` delta inside this tracker.
 *
 * Measurements started while the session is idle are discarded at the start call.
 * Measurements crossing an idle boundary are discarded at the end call: when
 * [endMeasurement] observes the session as idle, the in-flight map is cleared.
 */
internal class TimeMeasurementTracker {

    /**
     * State held between [startMeasurement] and [endMeasurement] calls for a given key.
     *
     * @property startedAtNanos Monotonic nanosecond timestamp captured at start via
     *                          `System.nanoTime()`.
     * @property labels Snapshot of caller-supplied labels captured at start.
     */
    private data class MeasurementEntry(
        val startedAtNanos: Long,
        val labels: Map<String, Any>?,
    )

    /** Outcome of [endMeasurement]. */
    data class MeasurementResult(val durationMs: Long, val labels: Map<String, Any>?, val normalizedKey: String)

    /**
     * Guards both the map and the session manager reference, so an idle check and the map change
     * that follows it happen as one step.
     */
    private val lock = ReentrantLock()

    /**
     * Holds at most one entry per trimmed key, so " a " and "a" share a slot.
     */
    private val measurements: MutableMap<String, MeasurementEntry> = HashMap()

    /**
     * While this is null, the idle checks never pass, so measurements are tracked without any
     * session gating.
     */
    private var sessionManager: ISessionManager? = null

    fun bindSessionManager(sessionManager: ISessionManager) = lock.withLock {
        this.sessionManager = sessionManager
    }

    fun startMeasurement(key: String, labels: Map<String, Any>?) {
        val trimmed = key.trim()
        if (trimmed.isEmpty()) {
            LogcatLogger.debug("[TimeMeasurement] start ignored — empty key")
            return
        }
        lock.withLock {
            val sm = sessionManager
            if (sm?.isIdle() == true) {
                if (measurements.isNotEmpty()) {
                    LogcatLogger.debug("[TimeMeasurement] session idle — discarding ${measurements.size} in-flight")
                    measurements.clear()
                }
                LogcatLogger.debug("[TimeMeasurement] start ignored — session idle")
                return
            }

            // The first start wins: a repeated start keeps the original timestamp and labels
            // rather than restarting the clock.
            if (measurements.containsKey(trimmed)) {
                LogcatLogger.debug("[TimeMeasurement] start ignored — duplicate key '$trimmed'")
                return
            }
            // toMap stores a separate copy of the labels, so later changes to the caller's map do
            // not reach the result.
            measurements[trimmed] = MeasurementEntry(System.nanoTime(), labels?.toMap())
        }
    }

    /**
     * Ends an in-flight measurement.
     *
     * @return A [MeasurementResult] with the monotonic duration, or `null` if the call
     *         was a no-op (blank key, no matching key, or session idle). On the idle branch,
     *         the entire in-flight map is cleared as part of discarding — triggered by the
     *         same observation of the idle state.
     */
    fun endMeasurement(key: String): MeasurementResult? {
        val trimmed = key.trim()
        if (trimmed.isEmpty()) {
            return null
        }
        val entry = lock.withLock {
            val sm = sessionManager
            // When the session is idle but the map is already empty, this falls through to remove,
            // which also yields null.
            if (sm?.isIdle() == true && measurements.isNotEmpty()) {
                LogcatLogger.debug("[TimeMeasurement] session idle — discarding ${measurements.size} in-flight")
                measurements.clear()
                null
            } else {
                measurements.remove(trimmed)
            }
        }

        // A null here also covers the idle discard, so this log line is written for that case too.
        if (entry == null) {
            LogcatLogger.debug("[TimeMeasurement] end ignored — no in-flight measurement '$trimmed'")
            return null
        }

        // Integer division truncates, so 2_999_999 ns gives 2 ms. The subtraction runs outside the
        // lock, and the monotonic clock keeps it unaffected by wall-clock changes.
        val durationMs = (System.nanoTime() - entry.startedAtNanos) / NANOS_PER_MILLI
        return MeasurementResult(durationMs, entry.labels, trimmed)
    }

    /**
     * This also unbinds the session manager, so idle gating stays off until bindSessionManager is
     * called again.
     */
    fun teardown() = lock.withLock {
        measurements.clear()
        sessionManager = null
    }

    private companion object {
        const val NANOS_PER_MILLI = 1_000_000L
    }
}
