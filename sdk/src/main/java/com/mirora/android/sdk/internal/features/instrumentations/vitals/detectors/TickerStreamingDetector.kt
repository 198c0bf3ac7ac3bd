package com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors

import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.protocols.StreamingDetector
import com.mirora.android.sdk.internal.infrastructure.clock.IClock
import com.mirora.android.sdk.internal.infrastructure.clock.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Base class for streaming detectors that sample at a fixed interval.
 *
 * Centralizes the coroutine loop, enable/pause/resume flags, and a shared clock.
 *
 * @property samplingIntervalMs Sampling interval in milliseconds (stored).
 * @property scope Coroutine scope used to launch sampling.
 * @property clock Clock implementation (injectable).
 *
 * @param T MetricKey type this detector produces samples for.
 *
 * - Lifecycle calls [start], [pause], [resume], [close] are each guarded by [lock].
 * - Sampling only occurs when [enabled] is true and [paused] is false.
 */
abstract class TickerStreamingDetector<T : MetricKey>(
    private val samplingIntervalMs: Long,
    private val scope: CoroutineScope,
    protected val clock: IClock = SystemClock(),
) : StreamingDetector<T> {

    /**
     * True while the detector is active and the sampling loop is allowed to run.
     */
    protected val enabled = AtomicBoolean(false)

    /**
     * Neither start nor close resets this, so a pause made before close still holds after a later
     * start.
     */
    private val paused = AtomicBoolean(false)

    private val lock = Any()

    private var job: Job? = null

    /**
     * Clears any in-memory measurement windows/state.
     */
    protected abstract fun clearMeasurementWindows()

    /**
     * Called in the sampling coroutine immediately before the first sample after [start].
     */
    protected open fun onBeforeFirstSample() {}

    /**
     * Called on [start] before the sampling coroutine is launched.
     */
    protected open fun onStart() {}

    final override fun start() {
        synchronized(lock) {
            // getAndSet makes start idempotent: only the call that flips enabled from false to
            // true launches a loop, so repeated starts never run two loops.
            if (!enabled.getAndSet(true)) {
                onStart()
                job = scope.launch {
                    onBeforeFirstSample()
                    // Pausing keeps this loop alive and only skips sampling, so resume needs no
                    // relaunch; checking enabled also ends the loop once close clears it.
                    while (isActive && enabled.get()) {
                        if (!paused.get()) {
                            sample()
                        }
                        // The delay comes after sampling, so the first sample is taken without
                        // waiting.
                        delay(samplingIntervalMs)
                    }
                }
            }
        }
    }

    /** Called when sampling is paused. */
    protected open fun onPause() {}

    final override fun pause() {
        synchronized(lock) {
            paused.set(true)
            onPause()
        }
    }

    /** Called when sampling is resumed. */
    protected open fun onResume() {}

    final override fun resume() {
        synchronized(lock) {
            paused.set(false)
            onResume()
        }
    }

    /** Called during [close]. */
    protected open fun onClose() {}

    final override fun close() {
        synchronized(lock) {
            // Only a close that finds the detector enabled cancels the job and calls onClose;
            // after that, start can launch a fresh loop.
            if (enabled.getAndSet(false)) {
                job?.cancel()
                job = null
                onClose()
            }
        }
    }
}
