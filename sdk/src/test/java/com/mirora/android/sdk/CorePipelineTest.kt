/*
 * Robolectric tests that drive the public MiroraRum calls and check the JSON entries the Backend
 * rule receives. They cover the init snapshot, logs, measurements, flushing, the background flush
 * worker, trace export, offline caching, shutdown and the manifest flag. Each test starts the SDK
 * through backend.start, sometimes with a copied options object, and reads fields with the path,
 * type and cxRum helpers from Backend's companion. Sending happens off the test thread, so tests
 * either wait with backend.await and a predicate or call backend.receive with a timeout before
 * asserting on backend.entries.
 */
package com.mirora.android.sdk

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.mirora.android.sdk.Backend.Companion.cxRum
import com.mirora.android.sdk.Backend.Companion.path
import com.mirora.android.sdk.Backend.Companion.type
import com.mirora.android.sdk.internal.infrastructure.cache.MiroraEventsCache
import com.mirora.android.sdk.internal.infrastructure.lifecycle.FlushWorker
import com.mirora.android.sdk.model.MiroraLogSeverity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CorePipelineTest {
    @get:Rule
    val backend = Backend()

    /**
     * Returns an entry's labels object as compact JSON text, so a test can compare keys, values
     * and their order against one literal; the !! throws if the entry has no labels.
     */
    private fun labels(entry: kotlinx.serialization.json.JsonObject) = cxRum(entry)["labels"]!!.jsonObject.toString()

    @Test
    fun initializeSendsTheInitSnapshotAndShutdownEndsIt() {
        // Only the environment is changed and the rest comes from backend.options(), so the init
        // entry's proxyUrl is expected to equal the backend server's root URL.
        backend.start(backend.options().copy(environment = "staging"))
        assertTrue(MiroraRum.isInitialized)

        // single() fails if the awaited list holds more than one internal entry, so initialize
        // must produce exactly one init snapshot.
        val init = backend.await { type(it) == "internal" }.single()
        assertEquals("init", path(init, "internal_context", "event"))
        assertEquals("staging", path(init, "internal_context", "data", "environment"))
        assertEquals(backend.server.url("/").toString(), path(init, "internal_context", "data", "proxyUrl"))

        MiroraRum.shutdown()
        assertFalse(MiroraRum.isInitialized)
    }

    @Test
    fun logCarriesSeverityMessageDataAndMergedLabels() {
        // The log's own labels are merged over the global ones: env "b" replaces "a" while team
        // stays. The expected text keeps team first, so an overwritten key keeps its place in the
        // order.
        backend.start(backend.options().copy(labels = mapOf("team" to "sdk", "env" to "a")))
        MiroraRum.log(MiroraLogSeverity.Warning, "hello", mapOf("k" to 1), mapOf("env" to "b"))

        val entry = backend.await { type(it) == "log" }.single()
        assertEquals("hello", path(entry, "log_context", "message"))
        // The data value 1 comes back as the text "1", because path returns field text.
        assertEquals("1", path(entry, "log_context", "data", "k"))
        // Warning is expected to map to severity 4, while ErrorsTest expects 5 for errors.
        assertEquals("4", path(entry, "event_context", "severity"))
        assertEquals("""{"team":"sdk","env":"b"}""", labels(entry))
    }

    @Test
    fun customMeasurementCarriesNameAndValue() {
        backend.start()
        MiroraRum.sendCustomMeasurement("items", 42)

        val entry = backend.await { type(it) == "custom-measurement" }.single()
        assertEquals("items", path(entry, "measurement_context", "name"))
        assertEquals("42", path(entry, "measurement_context", "value"))
    }

    @Test
    fun timeMeasurementSendsElapsedMillisAndIgnoresUnstartedOrBlankNames() {
        backend.start(backend.options().copy(labels = mapOf("team" to "sdk")))
        // An end with no matching start, and a start/end pair whose name is blank, must send
        // nothing; the single() below fails if either produced a measurement.
        MiroraRum.endTimeMeasure("never-started")
        MiroraRum.startTimeMeasure(" ", mapOf("x" to 1))
        MiroraRum.endTimeMeasure(" ")
        MiroraRum.startTimeMeasure("load", mapOf("screen" to "home"))
        // Sleeping 30 ms sets the lower bound that the elapsed value is checked against below.
        Thread.sleep(30)
        MiroraRum.endTimeMeasure("load")

        val entry = backend.await { type(it) == "custom-measurement" }.single()
        assertEquals("load", path(entry, "measurement_context", "name"))
        assertTrue(path(entry, "measurement_context", "value")!!.toLong() >= 30)
        // The measurement's labels are the global team label followed by the labels given to
        // startTimeMeasure.
        assertEquals("""{"team":"sdk","screen":"home"}""", labels(entry))
    }

    @Test
    fun flushCompletesBeforeAndAfterInitialize() {
        val before = CountDownLatch(1)
        // Before initialize, flush must run its callback at once on the calling thread, so the
        // latch is already at 0 without waiting.
        MiroraRum.flush { before.countDown() }
        assertEquals("runs at once before initialize", 0, before.count)

        backend.start()
        MiroraRum.log(MiroraLogSeverity.Info, "pending")
        // The pause lets the log get queued before the flush is requested, so the flush has
        // something pending to send.
        Thread.sleep(200)
        val after = CountDownLatch(1)
        MiroraRum.flush { after.countDown() }
        // The callback must fire within 5 seconds; receive then allows 1000 ms for the flushed
        // batch to land in entries.
        assertTrue(after.await(5, TimeUnit.SECONDS))
        backend.receive(1000)
        assertTrue(backend.entries.any { path(it, "log_context", "message") == "pending" })
    }

    @Test
    fun processStopFlushesAndEnqueuesTheFlushWorker() {
        backend.start()
        MiroraRum.log(MiroraLogSeverity.Info, "before background")
        Thread.sleep(200)
        // The process lifecycle is driven by hand, ON_START then ON_STOP, as an app going to the
        // background does. That stop is expected both to flush pending entries and to enqueue the
        // unique FlushWorker job.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)

        backend.receive(3000)
        assertTrue(backend.entries.any { path(it, "log_context", "message") == "before background" })
        val work = WorkManager.getInstance(backend.application).getWorkInfosForUniqueWork(FlushWorker.WORK_NAME).get()
        // Exactly one work item under FlushWorker.WORK_NAME must exist, and it must still be
        // waiting in the ENQUEUED state.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun flushWorkerRetriesUntilInitializedAndGivesUpAfterThreeAttempts() = runBlocking {
        // Builds a FlushWorker with a preset runAttemptCount, so doWork sees that attempt number
        // without WorkManager scheduling it.
        fun worker(attempts: Int) =
            TestListenableWorkerBuilder<FlushWorker>(backend.application).setRunAttemptCount(attempts).build()

        // Attempt 0 before initialize retries, and attempt 2 after start succeeds. Attempt 3 fails
        // even though the SDK is initialized, so the attempt limit applies whatever the init
        // state.
        assertEquals(ListenableWorker.Result.retry(), worker(0).doWork())
        backend.start()
        assertEquals(ListenableWorker.Result.success(), worker(2).doWork())
        assertEquals(ListenableWorker.Result.failure(), worker(3).doWork())
    }

    @Test
    fun tracesExporterReceivesTheOtlpJsonOfTheSpans() {
        val exported = mutableListOf<String>()
        // The exporter gets each export as a string; collecting them lets the test search the text
        // for OTLP JSON keys.
        backend.start(backend.options().copy(tracesExporter = { exported.add(it) }))
        MiroraRum.sendCustomMeasurement("otlp", 1)

        // The measurement's arrival at the backend is taken as the point by which the exporter has
        // also been called.
        backend.await { path(it, "measurement_context", "name") == "otlp" }
        val json = exported.joinToString()
        assertTrue(json.contains("\"resource_spans\""))
        // The match has a space after the colon, so it expects the exporter's JSON to be formatted
        // with that spacing.
        assertTrue(json.contains("\"name\": \"otlp\""))
    }

    @Test
    fun offlineBatchesWaitInTheCacheUntilTheNetworkIsBack() {
        // With the backend offline, the loop flushes every 100 ms until the batch appears in
        // MiroraEventsCache or 5 seconds pass. The cache filling up shows that the failed send was
        // stored.
        backend.start(online = false)
        MiroraRum.log(MiroraLogSeverity.Info, "offline")
        val end = System.currentTimeMillis() + 5000
        while (MiroraEventsCache.size() == 0 && System.currentTimeMillis() < end) {
            MiroraRum.flush()
            Thread.sleep(100)
        }
        backend.receive(300)
        // Within 300 ms, nothing may have reached the backend while offline.
        assertTrue(backend.entries.isEmpty())

        // Restoring the connection is followed by telling each registered network callback that
        // the network is available; the test relies on that callback to resend the cached batch.
        backend.setInternet()
        val connectivityManager = backend.application.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivityManager).networkCallbacks.forEach { it.onAvailable(connectivityManager.activeNetwork!!) }
        backend.await { path(it, "log_context", "message") == "offline" }
        // Once delivered, the batch must be gone from the cache.
        assertEquals(0, MiroraEventsCache.size())
    }

    @Test
    fun afterShutdownNothingIsSent() {
        backend.start()
        // Waiting for the init entry before shutdown, then clearing entries, means any later entry
        // can only come from the calls made after shutdown.
        backend.await { type(it) == "internal" }
        MiroraRum.shutdown()
        backend.entries.clear()

        MiroraRum.log(MiroraLogSeverity.Error, "late")
        MiroraRum.sendCustomMeasurement("late", 1)
        MiroraRum.flush()
        backend.receive(1000)
        assertTrue(backend.entries.isEmpty())
    }

    @Test
    fun gradlePluginFlagIsReadFromTheManifest() {
        val context = backend.application
        // Without the meta-data key, the flag reads false.
        assertFalse(MiroraRum.isMiroraGradlePluginApplied(context))

        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // The application info is given meta-data with GRADLE_PLUGIN_FLAG set to true and
        // reinstalled through the shadow package manager, so the next read of the manifest
        // meta-data finds it.
        info.metaData = Bundle().apply { putBoolean(MiroraRum.GRADLE_PLUGIN_FLAG, true) }
        shadowOf(context.packageManager).installPackage(
            context.packageManager.getPackageInfo(context.packageName, 0).apply { applicationInfo = info },
        )
        assertTrue(MiroraRum.isMiroraGradlePluginApplied(context))
    }
}
