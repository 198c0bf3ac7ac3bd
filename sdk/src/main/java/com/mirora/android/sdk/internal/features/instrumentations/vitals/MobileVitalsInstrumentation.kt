/*
 * Turns the vitals detectors' output into short "mobile-vitals" spans. Aggregated FPS figures go
 * out as JSON text under MOBILE_VITALS_AGGREGATION, and single measurements under
 * MOBILE_VITALS_ONE_SHOT. Single measurements are app-start events and the two reportHybrid calls.
 * monitor wires up the app-start collector and, only when FPS is enabled, the lifecycle listener
 * and a periodic report loop. Both FPS paths call reportFps, which snapshots and resets the
 * windows, so each sample lands in at most one report. close undoes monitor: it drops the
 * listener, cancels the launched jobs and closes both detectors.
 */
package com.mirora.android.sdk.internal.features.instrumentations.vitals

import com.mirora.android.sdk.internal.constants.Constants.SpanAttributes
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IMonitorInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IMonitorListener
import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.MobileVitalsSnapshot
import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.app_start_time.AppStartTimeDetector
import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.fps.FPSDetector
import com.mirora.android.sdk.internal.infrastructure.lifecycle.ActivityLifecycleEvent
import com.mirora.android.sdk.internal.infrastructure.lifecycle.ActivityLifecycleMonitor
import com.mirora.android.sdk.internal.infrastructure.lifecycle.LifecycleEvent
import com.mirora.android.sdk.internal.infrastructure.serialization.jsonSerializer
import com.mirora.android.sdk.internal.model.MiroraEventType
import com.mirora.android.sdk.model.HybridMetric
import com.mirora.android.sdk.model.MobileVitalsType
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Runs the enabled vitals detectors: the FPS figures go out aggregated every [reportIntervalMs]
 * and when an activity pauses, cold and warm starts as they happen. FPS sampling pauses while no
 * activity is resumed.
 */
internal class MobileVitalsInstrumentation(
    deps: IInstrumentation,
    private val vitals: Map<MobileVitalsType, Boolean>,
    private val reportIntervalMs: Long = REPORT_INTERVAL_MS,
) : IMonitorInstrumentation, IInstrumentation by deps {
    /**
     * Only an explicit false turns a vital off; a type missing from the map counts as enabled, so
     * an empty map enables FPS, cold start and warm start.
     */
    private fun enabled(type: MobileVitalsType) = vitals[type] != false

    /**
     * scope comes through the IInstrumentation delegation. When FPS is disabled this stays null
     * and every FPS step below, including the listener's calls, becomes a no-op through ?.
     */
    private val fpsDetector = if (enabled(MobileVitalsType.FPS)) FPSDetector(detectorScope = scope) else null
    /**
     * Built in every case; whether cold or warm starts are measured is left to the flags passed
     * in.
     */
    private val appStartDetector = AppStartTimeDetector(
        application,
        clock,
        coldStartTimeEnabled = enabled(MobileVitalsType.COLD_START),
        warmStartTimeEnabled = enabled(MobileVitalsType.WARM_START),
    )
    /**
     * Coroutines launched by monitor, kept so close can cancel them.
     */
    private val jobs = mutableListOf<Job>()

    /**
     * A paused activity flushes its FPS figures before sampling stops. A resumed one restarts
     * sampling, so frames are not measured while no activity is in front.
     */
    private val lifecycleListener = IMonitorListener<LifecycleEvent> { event ->
        when (event) {
            is ActivityLifecycleEvent.ActivityResumed -> fpsDetector?.resume()
            is ActivityLifecycleEvent.ActivityPaused -> {
                // Must come before pause so the samples gathered up to the pause are reported and
                // their windows reset.
                reportFps()
                fpsDetector?.pause()
            }
            else -> Unit
        }
    }

    override fun monitor() {
        // Only the JSON value of each app-start event is sent; the name half of the pair is
        // ignored.
        jobs += scope.launch { appStartDetector.events.collect { (_, value) -> sendOneShot(value) } }
        appStartDetector.start()
        // The lifecycle listener and the report loop exist only when FPS is enabled.
        fpsDetector?.let { detector ->
            ActivityLifecycleMonitor.addListener(lifecycleListener)
            detector.start()
            jobs += scope.launch {
                while (isActive) {
                    // The delay comes first, so the first periodic report comes one interval after
                    // monitor (15 s by default); cancelling the job in close ends the loop inside
                    // delay.
                    delay(reportIntervalMs)
                    reportFps()
                }
            }
        }
    }

    override fun close() {
        // The listener is removed before the jobs and detectors are closed, so no lifecycle event
        // reaches a closed FPS detector from here.
        ActivityLifecycleMonitor.removeListener(lifecycleListener)
        jobs.forEach { it.cancel() }
        jobs.clear()
        fpsDetector?.close()
        appStartDetector.close()
    }

    private fun reportFps() {
        // Resetting the windows makes the next report start fresh; with no FPS detector nothing
        // happens.
        val snapshot = fpsDetector?.snapshot(shouldResetMeasurementWindows = true) ?: return
        // An empty map means there is nothing to send, so no span is made.
        if (snapshot.isEmpty()) return
        // Keys become their wire names, e.g. FpsMetric.Fps becomes "fps", giving
        // {"fps":{"min":..,"max":..,"avg":..,"p95":..,"units":..}}.
        val aggregation = snapshot.mapKeys { it.key.key }
        send(
            SpanAttributes.MOBILE_VITALS_AGGREGATION,
            jsonSerializer.encodeToString(MapSerializer(String.serializer(), MobileVitalsSnapshot.serializer()), aggregation),
        )
    }

    /**
     * One-shot values travel as JSON text in a span attribute; the exporter parses them back into
     * mobileVitalsContext.
     */
    private fun sendOneShot(value: JsonObject) = send(SpanAttributes.MOBILE_VITALS_ONE_SHOT, value.toString())

    /**
     * A hybrid layer's measurement of [type], one figure per metric.
     */
    fun reportHybrid(type: String, metrics: List<HybridMetric>) = sendOneShot(buildJsonObject {
        // The shape is {"name":type,"metrics":[{"name","value","units"},...]}; an empty list sends
        // an empty array.
        put("name", type)
        putJsonArray("metrics") {
            metrics.forEach { metric ->
                addJsonObject {
                    put("name", metric.name)
                    put("value", metric.value)
                    put("units", metric.units)
                }
            }
        }
    })

    /**
     * For example, reportHybrid("cold", 850.0, "ms") sends
     * {"name":"cold","value":850.0,"units":"ms"}.
     */
    fun reportHybrid(type: String, value: Double, units: String) = sendOneShot(oneShotOf(type, units, value).second)

    private fun send(key: String, value: String) {
        // Each report gets its own span, started and ended at once; the stamped attributes plus
        // this one key are all the exporter needs.
        val span = spanFactory.startSpan(tracer, "mobile-vitals", MiroraEventType.MobileVitals)
        span.setAttribute(key, value)
        span.end()
    }

    private companion object {
        /**
         * 15 000 ms, i.e. one FPS report every 15 seconds while the app runs.
         */
        const val REPORT_INTERVAL_MS = 15_000L
    }
}
