/*
 * Tests the OkHttp network instrumentation. A client built with CxNetAutoAttach.attach calls a
 * MockWebServer target, and each call's entry is checked for method, status, size, host, error
 * message, captured headers and payloads, the traceparent header and global span parenting. The
 * target is separate from backend.server, which lets a test confirm that the SDK's own export
 * calls are not reported. Responses are queued in call order, since MockWebServer's default
 * dispatcher answers requests first in, first out.
 */
package com.mirora.android.sdk

import com.mirora.android.sdk.Backend.Companion.path
import com.mirora.android.sdk.Backend.Companion.type
import com.mirora.android.sdk.customspans.MiroraIgnoredInstrument
import com.mirora.android.sdk.internal.features.instrumentations.network.NetworkRequestDetails
import com.mirora.android.sdk.model.NetworkCaptureRule
import com.mirora.android.sdk.model.TraceParentInHeaderConfig
import com.mirora.android.sdk.networking.CxNetAutoAttach
import com.mirora.android.sdk.networking.MiroraOkHttpInterceptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @get:Rule
    val backend = Backend()
    /**
     * The target starts when the test instance is built and is shut down after each test.
     */
    private val target = MockWebServer().apply { start() }
    /**
     * Every call from this client goes through whatever CxNetAutoAttach.attach adds to the
     * builder.
     */
    private val client = CxNetAutoAttach.attach(OkHttpClient.Builder()).build()

    @After
    fun stopTarget() = target.shutdown()

    /**
     * Each call sends an X-Trace: req header for capture rules to pick up, and a given body makes
     * it a JSON POST. The response body is read, closed and returned, so tests can check the app
     * still gets it.
     */
    private fun call(path: String, body: String? = null): String {
        val request = Request.Builder().url(target.url(path)).header("X-Trace", "req")
        if (body != null) request.post(body.toRequestBody("application/json".toMediaType()))
        return client.newCall(request.build()).execute().use { it.body!!.string() }
    }

    /**
     * Finds the one entry whose url equals the target's full URL for path.
     */
    private fun requestTo(path: String) = backend.await { path(it, "network_request_context", "url") == target.url(path).toString() }.single()
    private fun parent(entry: JsonObject) = entry["instrumentation_data"]!!.jsonObject["otelSpan"]!!.jsonObject["parent_span_id"]

    @Test
    fun eachCallSendsOneNetworkEntryAndIgnoredUrlsNone() {
        backend.start(backend.options().copy(ignoreUrls = listOf(".*/ignored")))
        // Three responses are queued for the three calls in order: a 5-byte body, a 500, and an
        // empty 200.
        target.enqueue(MockResponse().setBody("hello"))
        target.enqueue(MockResponse().setResponseCode(500))
        target.enqueue(MockResponse())
        call("/ok")
        call("/fail")
        call("/ignored")

        val ok = requestTo("/ok")
        assertEquals("GET", path(ok, "network_request_context", "method"))
        assertEquals("200", path(ok, "network_request_context", "status_code"))
        // The body hello is 5 bytes, hence a response_content_length of 5.
        assertEquals("5", path(ok, "network_request_context", "response_content_length"))
        assertEquals(target.hostName, path(ok, "network_request_context", "host"))
        assertEquals("http", path(ok, "network_request_context", "schema"))
        // A 500 status is expected to raise the entry to severity 5, the level errors use.
        assertEquals("5", path(requestTo("/fail"), "event_context", "severity"))
        assertTrue(backend.entries.none { path(it, "network_request_context", "url")?.endsWith("/ignored") == true })
        assertTrue("the SDK's own export calls are not reported",
            backend.entries.none { path(it, "network_request_context", "url")?.startsWith(backend.server.url("/").toString()) == true })
    }

    @Test
    fun aFailedCallSendsItsErrorMessage() {
        backend.start()
        val url = target.url("/down").toString()
        // The target is shut down first so the call fails; runCatching swallows the exception so
        // the entry can still be checked.
        target.shutdown()
        runCatching { client.newCall(Request.Builder().url(url).build()).execute() }
        val entry = backend.await { path(it, "network_request_context", "url") == url }.single()
        assertTrue(path(entry, "network_request_context", "error_message")!!.isNotEmpty())
    }

    @Test
    fun theFirstMatchingRuleCapturesHeadersAndPayloadsAndTheAppGetsTheBody() {
        // The first rule matches /orders and captures the x-trace request header, the X-Server
        // response header and both payloads. /other matches only the second rule, which leaves out
        // the response payload.
        backend.start(
            backend.options().copy(
                networkCaptureConfig = listOf(
                    NetworkCaptureRule(urlPattern = Regex("/orders"), reqHeaders = listOf("x-trace"), resHeaders = listOf("X-Server"),
                        collectReqPayload = true, collectResPayload = true),
                    NetworkCaptureRule(urlPattern = Regex("/"), collectResPayload = false),
                ),
            ),
        )
        target.enqueue(MockResponse().setBody("""{"id":1}""").setHeader("Content-Type", "application/json").setHeader("X-Server", "s1"))
        target.enqueue(MockResponse().setBody("""{"other":true}""").setHeader("Content-Type", "application/json"))

        // Capturing must not use up the bodies: the app still reads the full response, and the
        // target still receives the full request body.
        assertEquals("""{"id":1}""", call("/orders", """{"item":"book"}"""))
        assertEquals("""{"item":"book"}""", target.takeRequest().body.readUtf8())
        call("/other")

        val orders = requestTo("/orders")
        assertEquals("req", path(orders, "network_request_context", "request_headers", "x-trace"))
        assertEquals("s1", path(orders, "network_request_context", "response_headers", "X-Server"))
        assertEquals("""{"item":"book"}""", path(orders, "network_request_context", "request_payload"))
        assertEquals("""{"id":1}""", path(orders, "network_request_context", "response_payload"))
        assertNull(path(requestTo("/other"), "network_request_context", "response_payload"))
    }

    @Test
    fun traceParentCarriesTheSpanIds() {
        backend.start(backend.options().copy(traceParentInHeader = TraceParentInHeaderConfig(enabled = true)))
        target.enqueue(MockResponse())
        call("/traced")

        val header = target.takeRequest().getHeader("traceparent")!!
        val entry = requestTo("/traced")
        // The header follows the W3C form 00-traceid-spanid-01 and must use the same ids as the
        // reported entry.
        assertEquals("00-${path(entry, "trace_id")}-${path(entry, "span_id")}-01", header)
    }

    @Test
    fun attachAddsTheInterceptorOnce() {
        val builder = OkHttpClient.Builder()
        // Calling attach twice on one builder adds a single interceptor, and a builder that
        // already holds a MiroraOkHttpInterceptor gets none added.
        CxNetAutoAttach.attach(CxNetAutoAttach.attach(builder))
        assertEquals(1, builder.interceptors().size)
        val own = OkHttpClient.Builder().addInterceptor(MiroraOkHttpInterceptor())
        assertEquals(1, CxNetAutoAttach.attach(own).interceptors().size)
    }

    @Test
    fun hybridRequestsAreReportedAsGiven() {
        backend.start()
        // A hybrid request passes its method, status, url and duration through unchanged.
        MiroraRum.reportNetworkRequest(NetworkRequestDetails(method = "PUT", statusCode = 201, url = "https://api.example.com/items", duration = 12))
        val entry = backend.await { type(it) == "network-request" }.single()
        assertEquals("PUT", path(entry, "network_request_context", "method"))
        assertEquals("201", path(entry, "network_request_context", "status_code"))
        assertEquals("12", path(entry, "network_request_context", "duration"))
    }

    @Test
    fun networkSpansJoinTheGlobalSpanUnlessIgnored() {
        backend.start()
        target.enqueue(MockResponse())
        target.enqueue(MockResponse())
        val global = MiroraRum.getCustomTracer()!!.startGlobalSpan("flow")!!
        call("/inside")
        global.endSpan()
        // A request made while a global span is open takes that span as its parent. A tracer that
        // ignores NETWORK_REQUESTS leaves the outside request without one.
        val ignoring = MiroraRum.getCustomTracer(setOf(MiroraIgnoredInstrument.NETWORK_REQUESTS))!!.startGlobalSpan("flow2")!!
        call("/outside")
        ignoring.endSpan()

        assertEquals("\"${global.spanId}\"", parent(requestTo("/inside")).toString())
        assertNull(parent(requestTo("/outside")))
    }
}
