package com.mirora.android.sdk

import android.app.Application
import com.mirora.android.sdk.model.MiroraOptions
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.work.testing.WorkManagerTestInitHelper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import android.view.WindowManagerGlobal

/**
 * The backend of a test: a MockWebServer that the SDK reaches through proxyUrl, and the log
 * entries it has received.
 */
class Backend : ExternalResource() {
    val server = MockWebServer()
    val entries = mutableListOf<JsonObject>()
    val uploads = mutableListOf<RecordedRequest>()
    val application: Application get() = RuntimeEnvironment.getApplication()

    override fun before() {
        keepOneWindowManager()
        // Frames come at the main looper's clock, as on a device, instead of back to back.
        ShadowChoreographer.setPaused(true)
        WorkManagerTestInitHelper.initializeTestWorkManager(application)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse()
        }
        server.start()
    }

    override fun after() {
        MiroraRum.shutdown()
        server.shutdown()
    }

    fun options(applicationName: String = "test-app") =
        MiroraOptions(applicationName = applicationName, proxyUrl = server.url("/").toString())

    fun start(options: MiroraOptions = options(), online: Boolean = true) {
        if (online) setInternet()
        MiroraRum.initialize(application, options)
    }

    /**
     * Gives the device's active network internet access, as a device on a network has.
     */
    fun setInternet() {
        val connectivityManager = application.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    /**
     * Flushes and reads what arrives until an entry matches [predicate]; returns the matches.
     */
    fun await(timeoutMs: Long = 15_000, predicate: (JsonObject) -> Boolean): List<JsonObject> {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            entries.filter(predicate).takeIf { it.isNotEmpty() }?.let { return it }
            // The main looper's clock moves on, so frames (and the work queued behind them) run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            MiroraRum.flush()
            receive(100)
        }
        fail("no matching entry among ${entries.map { type(it) }}")
        throw IllegalStateException()
    }

    /**
     * Reads whatever arrives within [ms] without asking for more.
     */
    fun receive(ms: Long) {
        while (true) {
            val request = server.takeRequest(ms, TimeUnit.MILLISECONDS) ?: return
            if (request.path == "/replay") uploads.add(request)
            if (request.path == "/logs") {
                Json.parseToJsonElement(request.body.readUtf8()).jsonObject["logs"]!!.jsonArray
                    .forEach { entries.add(it.jsonObject) }
            }
        }
    }

    companion object {
        private var windowManager: WindowManagerGlobal? = null

        /**
         * A process has one WindowManagerGlobal, which the SDK finds once; Robolectric makes a new
         * one for each test, so each test gets the first one back.
         */
        private fun keepOneWindowManager() {
            val first = windowManager ?: WindowManagerGlobal.getInstance().also { windowManager = it }
            WindowManagerGlobal::class.java.getDeclaredField("sDefaultWindowManager")
                .apply { isAccessible = true }
                .set(null, first)
        }

        fun cxRum(entry: JsonObject): JsonObject = entry["text"]!!.jsonObject["cx_rum"]!!.jsonObject
        fun type(entry: JsonObject): String = path(entry, "event_context", "type")!!
        fun path(entry: JsonObject, vararg keys: String): String? {
            var element: JsonElement? = cxRum(entry)
            keys.forEach { element = (element as? JsonObject)?.get(it) }
            return (element as? JsonPrimitive)?.content
        }
    }
}
