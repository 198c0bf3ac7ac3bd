/*
 * Tests the custom tracer and hybrid span data. A global span and its child must share one trace
 * and a merged label set. Span data given to sendCxSpanData is sent only for well-formed entries.
 * Entries are picked out by type and by custom_span_context.name.
 */
package com.mirora.android.sdk

import com.mirora.android.sdk.Backend.Companion.path
import com.mirora.android.sdk.Backend.Companion.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomSpansTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun aGlobalSpanAndItsChildShareOneTraceWithMergedLabels() {
        // There is no tracer before start.
        assertNull(MiroraRum.getCustomTracer())
        backend.start(backend.options().copy(labels = mapOf("app" to "sdk", "level" to "app")))
        val tracer = MiroraRum.getCustomTracer()!!
        val global = tracer.startGlobalSpan("checkout", mapOf("level" to "global", "flow" to "buy"))!!
        // While a global span is open, a second startGlobalSpan returns null.
        assertNull("one global span at a time", tracer.startGlobalSpan("second"))
        val child = global.startCustomSpan("pay", mapOf("level" to "child"))
        child.endSpan()
        global.endSpan()

        // The test waits only for the parent's entry and then reads the child from entries, so it
        // assumes the child, ended first, has arrived too.
        val spans = backend.await { type(it) == "custom-span" && path(it, "custom_span_context", "name") == "checkout" }
        val parent = spans.single()
        val pay = backend.entries.single { path(it, "custom_span_context", "name") == "pay" }
        assertEquals(global.traceId, path(pay, "trace_id"))
        assertEquals(global.traceId, path(parent, "trace_id"))
        assertEquals(global.spanId, path(pay, "custom_span_context", "parent_span_id"))
        assertEquals(MiroraRum.getSessionId(), path(pay, "session_context", "session_id"))
        // Label precedence is child over global over options: level is "child" on pay and "global"
        // on the parent, while flow and app are inherited.
        assertEquals("child", path(pay, "labels", "level"))
        assertEquals("buy", path(pay, "labels", "flow"))
        assertEquals("sdk", path(pay, "labels", "app"))
        assertEquals("global", path(parent, "labels", "level"))
    }

    @Test
    fun hybridSpanDataIsSentAsDecodedAndBadEntriesAreDropped() {
        backend.start()
        backend.await { type(it) == "internal" }
        // Only the entry built from "error" is expected to arrive. The null, the map holding just
        // a text key and the entry built from an empty string are all dropped.
        MiroraRum.sendCxSpanData(listOf(SessionContextTest.hybridEntry("error"), null, mapOf("text" to 1), SessionContextTest.hybridEntry("")))
        val hybrid = backend.await { path(it, "session_context", "session_id") == "hybrid" }
        assertEquals(listOf("error"), hybrid.map { type(it) })

        backend.entries.clear()
        // A batch with no valid entry sends nothing at all.
        MiroraRum.sendCxSpanData(listOf(mapOf("text" to 1), null))
        backend.receive(500)
        assertTrue(backend.entries.isEmpty())
    }
}
