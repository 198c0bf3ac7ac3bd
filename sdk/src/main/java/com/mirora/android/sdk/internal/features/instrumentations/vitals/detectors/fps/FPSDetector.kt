/*
 * Measures frames per second by counting Choreographer frame callbacks on the main thread and
 * turning that count into a rate each time the ticker calls sample. onStart resets the counter and
 * registers the callback on the main looper, where doFrame bumps the shared atomic counter.
 * snapshot drains the window of rates into an Fps entry, and onClose unregisters the callback and
 * clears state.
 */
package com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.fps

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import com.mirora.android.sdk.internal.features.instrumentations.vitals.MeasurementUnits
import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.MeasurementWindow
import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.MetricKey
import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.MobileVitalsSnapshot
import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.TickerStreamingDetector
import com.mirora.android.sdk.internal.infrastructure.concurrent.CoroutineScopeFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

internal class FPSDetector(
    samplingInterval: Long = 1000L,
    detectorScope: CoroutineScope = CoroutineScopeFactory.createSupervisorScope()
) : TickerStreamingDetector<MetricKey.FpsMetric>(
    samplingIntervalMs = samplingInterval,
    scope = detectorScope,
) {

    private val mainHandler = Handler(Looper.getMainLooper())

    private val measurementWindow = MeasurementWindow()

    @Volatile
    private var lastSampleAtMs = 0L

    private var frameCounter: AtomicInteger = AtomicInteger()
    private var frameCallbackPosted = AtomicBoolean(false)

    private lateinit var choreographer: Choreographer

    override fun onStart() {
        frameCounter.set(0)
        lastSampleAtMs = clock.currentTimeMillis

        mainHandler.post {
            choreographer = Choreographer.getInstance()
            // getAndSet keeps a repeated onStart from starting a second callback chain, which
            // would double-count frames.
            if (!frameCallbackPosted.getAndSet(true)) {
                choreographer.postFrameCallback(frameCallback)
            }
        }
    }

    override fun sample() {
        if (!enabled.get()) return

        val now = clock.currentTimeMillis
        val elapsedMs = now - lastSampleAtMs
        lastSampleAtMs = now

        // Reading and zeroing in one atomic step means frames counted by doFrame in between are
        // not lost.
        val frames = frameCounter.getAndSet(0)

        if (elapsedMs > 0L) {
            // For example, 57 frames over 950 ms gives 57 * 1000 / 950 = 60.0 fps; a zero elapsed
            // time is skipped to avoid dividing by zero.
            val fps = (frames * 1000.0) / elapsedMs
            measurementWindow.add(fps)
        }
    }

    override fun snapshot(shouldResetMeasurementWindows: Boolean): Map<MetricKey.FpsMetric, MobileVitalsSnapshot> {
        // A NaN average is dropped, so the map is empty rather than holding a NaN reading.
        val snap = measurementWindow.snapshotAndReset(MeasurementUnits.Fps).takeIf { !it.avg.isNaN() }
        val map = snap?.let { mapOf(MetricKey.FpsMetric.Fps to it) } ?: emptyMap()
        if (shouldResetMeasurementWindows) {
            clearMeasurementWindows()
        }
        return map
    }

    override fun clearMeasurementWindows() {
        // Moving the sample start to now keeps the next rate from spanning the cleared period.
        lastSampleAtMs = clock.currentTimeMillis
        measurementWindow.clear()
        frameCounter.set(0)
    }

    override fun onClose() {
        mainHandler.post {
            // onClose can run before the block posted by onStart has set choreographer, hence the
            // isInitialized check.
            if (this::choreographer.isInitialized && frameCallbackPosted.get()) {
                choreographer.removeFrameCallback(frameCallback)
                frameCallbackPosted.set(false)
            }
        }

        // Clear accumulated state
        measurementWindow.clear()
        frameCounter.set(0)
    }

    // Posted to choreographer
    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (enabled.get()) {
                frameCounter.incrementAndGet()
                // A frame callback fires only once, so it re-posts itself to count every frame
                // while enabled.
                choreographer.postFrameCallback(this)
            }
        }
    }
}
