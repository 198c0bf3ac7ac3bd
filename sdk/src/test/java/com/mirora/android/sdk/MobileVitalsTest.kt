/*
 * Tests the mobile vitals pipeline: FPS sent when an activity pauses, cold and warm start times,
 * that a configuration change is no warm start, that disabled kinds are not sent, and hybrid
 * measurements. It also unit-tests MeasurementWindow statistics and the start, pause, resume and
 * close of TickerStreamingDetector. runFrames simulates frames by moving the main looper's clock
 * forward while real time also passes. assertNotSent proves absence by relying on entries arriving
 * in the order they were reported.
 */
package com.mirora.android.sdk

import android.app.Activity
import android.os.Looper
import com.mirora.android.sdk.Backend.Companion.cxRum
import com.mirora.android.sdk.Backend.Companion.path
import com.mirora.android.sdk.Backend.Companion.type
import com.mirora.android.sdk.internal.features.instrumentations.vitals.MeasurementUnits
import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.MeasurementWindow
import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.MetricKey
import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.MobileVitalsSnapshot
import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.TickerStreamingDetector
import com.mirora.android.sdk.model.HybridMetric
import com.mirora.android.sdk.model.MobileVitalsType
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MobileVitalsTest {
    @get:Rule
    val backend = Backend()

    /**
     * Waits for entries whose mobile_vitals_context name matches and requires there to be exactly
     * one.
     */
    private fun vitals(name: String) = backend.await { path(it, "mobile_vitals_context", "name") == name }.single()

    /**
     * Sends a marker after what came before, so that once it arrives nothing named [name] is still on its way.
     */
    private fun assertNotSent(name: String) {
        // The marker goes through the hybrid report path with value 1.0 in ms units.
        MiroraRum.reportMobileVitalsMeasurement("marker", 1.0, "ms")
        vitals("marker")
        assertTrue(backend.entries.none { path(it, "mobile_vitals_context", "name") == name })
    }

    /**
     * Runs for ms of wall time. Each step moves the main looper's clock 16 ms, about one frame at
     * 60 fps, then sleeps 5 ms so that work running on other threads also sees real time pass.
     */
    private fun runFrames(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
    }

    @Test
    fun fpsIsSentAggregatedWhenTheActivityPauses() {
        backend.start()
        // The activity runs about 2.5 s of frames before it pauses, and the pause is when the FPS
        // entry is expected.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        runFrames(2500)
        activity.pause()

        // The FPS entry has an fps object instead of a name, so it is found by that key; first()
        // tolerates more than one match.
        val entry = backend.await { cxRum(it)["mobile_vitals_context"]?.jsonObject?.get("fps") != null }.first()
        val fps = cxRum(entry)["mobile_vitals_context"]!!.jsonObject["fps"]!!.jsonObject
        // units is read as JSON text, so the quotes are part of the expected string.
        assertEquals("\"fps\"", fps["units"].toString())
        assertTrue(fps["avg"].toString().toDouble() > 0)
    }

    @Test
    fun coldAndWarmStartsAreSentInMilliseconds() {
        backend.start()
        // The first activity gives a cold start in ms. After it pauses and stops, a new activity
        // gives a warm start, whose value must not be negative.
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        runFrames(200)
        assertEquals("ms", path(vitals("cold"), "mobile_vitals_context", "units"))

        first.pause().stop()
        Robolectric.buildActivity(Activity::class.java).setup()
        runFrames(200)
        assertTrue(path(vitals("warm"), "mobile_vitals_context", "value")!!.toLong() >= 0)
    }

    @Test
    fun aRotationIsNoWarmStart() {
        backend.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        runFrames(200)
        vitals("cold")
        // A rotation: the activity stops while changing configurations, and its new instance starts.
        Activity::class.java.getDeclaredField("mChangingConfigurations").apply { isAccessible = true }.set(activity.get(), true)
        activity.pause().stop().destroy()
        Robolectric.buildActivity(Activity::class.java).setup()
        runFrames(200)
        // No warm start entry may follow the recreated activity.
        assertNotSent("warm")
    }

    @Test
    fun aDisabledStartKindIsNotSent() {
        // COLD_START mapped to false in mobileVitalsOptions turns that kind off.
        backend.start(backend.options().copy(mobileVitalsOptions = mapOf(MobileVitalsType.COLD_START to false)))
        Robolectric.buildActivity(Activity::class.java).setup()
        runFrames(300)
        assertNotSent("cold")
    }

    @Test
    fun hybridMeasurementsAreSentAsGiven() {
        backend.start()
        // A list of HybridMetric values is sent under metrics, while a single value is sent with
        // its given units.
        MiroraRum.reportMobileVitalsMeasurement("cpu", listOf(HybridMetric("avg", 12.5, "%"), HybridMetric("max", 40.0, "%")))
        MiroraRum.reportMobileVitalsMeasurement("jank", 3.0, "frames")

        val cpu = cxRum(vitals("cpu"))["mobile_vitals_context"]!!.jsonObject["metrics"].toString()
        assertTrue(cpu.contains("\"avg\"") && cpu.contains("12.5") && cpu.contains("40.0"))
        assertEquals("frames", path(vitals("jank"), "mobile_vitals_context", "units"))
        // Every mobile-vitals entry must carry the current session id.
        assertTrue(backend.entries.all { type(it) != "mobile-vitals" || path(it, "session_context", "session_id") == MiroraRum.getSessionId() })
    }

    @Test
    fun measurementWindowFigures() {
        val window = MeasurementWindow()
        // An empty window gives NaN for avg.
        assertTrue(window.snapshotAndReset(MeasurementUnits.Fps).avg.isNaN())
        listOf(60.0, 30.0, 45.0, 55.0).forEach(window::add)
        // For 60, 30, 45 and 55: min 30, max 60, avg (60 + 30 + 45 + 55) / 4 = 47.5 and p95 60;
        // the units come from MeasurementUnits.Fps.
        assertEquals(MobileVitalsSnapshot(min = 30.0, max = 60.0, avg = 47.5, p95 = 60.0, units = "fps"), window.snapshotAndReset(MeasurementUnits.Fps))
        assertTrue("a snapshot empties the window", window.snapshotAndReset(MeasurementUnits.Fps).avg.isNaN())
    }

    @Test
    fun aTickerSamplesOnlyWhileStartedAndNotPaused() {
        val samples = AtomicInteger()
        // The detector's sample only counts calls, while snapshot and clearing are no-ops, so the
        // counter shows exactly how often the loop ran.
        val detector = object : TickerStreamingDetector<MetricKey.FpsMetric>(10, CoroutineScope(Dispatchers.Default)) {
            override fun sample() { samples.incrementAndGet() }
            override fun snapshot(shouldResetMeasurementWindows: Boolean) = emptyMap<MetricKey.FpsMetric, MobileVitalsSnapshot>()
            override fun clearMeasurementWindows() = Unit
        }
        val started = System.currentTimeMillis()
        // start is called twice. The bound elapsed / 10 + 2 allows one loop's samples plus slack,
        // which for 200 ms elapsed is at most 22; a second loop would exceed it.
        detector.start()
        detector.start()
        Thread.sleep(200)
        // One loop samples every 10 ms; a second start would double that.
        assertTrue(samples.get() in 1..(System.currentTimeMillis() - started) / 10 + 2)
        // After pause, 30 ms lets a sample already in progress finish, and the count must then
        // hold for 100 ms.
        detector.pause()
        Thread.sleep(30)
        val paused = samples.get()
        Thread.sleep(100)
        assertEquals(paused, samples.get())
        // resume must bring samples back; after close, the count must hold just as it did when
        // paused.
        detector.resume()
        Thread.sleep(100)
        assertTrue(samples.get() > paused)
        detector.close()
        Thread.sleep(30)
        val closed = samples.get()
        Thread.sleep(100)
        assertEquals(closed, samples.get())
    }
}
