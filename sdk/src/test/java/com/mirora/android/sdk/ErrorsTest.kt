/*
 * Tests error reporting in three areas. First, the type, message, stack frames, data, labels and
 * ignore patterns that reportError sends. Second, crash handling through the default
 * uncaught-exception handler, which must still reach the previous handler and be restored by
 * shutdown. Third, whether error spans become children of an open global span. Entries are matched
 * on error_context.error_message.
 */
package com.mirora.android.sdk

import com.mirora.android.sdk.Backend.Companion.cxRum
import com.mirora.android.sdk.Backend.Companion.path
import com.mirora.android.sdk.Backend.Companion.type
import com.mirora.android.sdk.customspans.MiroraIgnoredInstrument
import com.mirora.android.sdk.internal.features.instrumentations.error.MiroraErrorDecorator
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorsTest {
    @get:Rule
    val backend = Backend()

    private fun errors(message: String) = backend.await { path(it, "error_context", "error_message") == message }
    /**
     * Reads the parent span id from custom_span_context, falling back to the otelSpan object in
     * instrumentation_data. The fallback returns the element's JSON text with its quotes, which is
     * why the asserts below wrap span ids in quotes; with neither present it returns null.
     */
    private fun parent(entry: JsonObject) = path(entry, "custom_span_context", "parent_span_id")
        ?: entry["instrumentation_data"]!!.jsonObject["otelSpan"]!!.jsonObject["parent_span_id"]?.toString()

    @Test
    fun reportedErrorsCarryTypeMessageStackDataAndLabels() {
        // The pattern ^ignored matches the message "ignored here", so that report must not be
        // sent.
        backend.start(backend.options().copy(ignoreErrors = listOf("^ignored")))
        MiroraRum.reportError(IllegalStateException("ignored here"))
        MiroraRum.reportError(IllegalArgumentException("plain"))
        MiroraRum.reportError(IllegalStateException("with data"), mapOf("order" to 7), mapOf("screen" to "pay"))
        // A MiroraErrorDecorator carries its own labels, which must end up on the entry.
        MiroraRum.reportError(MiroraErrorDecorator(RuntimeException("decorated"), isCrash = false, labels = mapOf("d" to true)))

        val plain = errors("plain").single()
        assertEquals("java.lang.IllegalArgumentException", path(plain, "error_context", "error_type"))
        // Reported errors are expected at severity 5.
        assertEquals("5", path(plain, "event_context", "severity"))
        // The first frame of original_stacktrace must be of type android and name this test class,
        // where the exception was created.
        val frame = cxRum(plain)["error_context"]!!.jsonObject["original_stacktrace"]!!.jsonArray.first().jsonObject
        assertEquals("android", frame["type"].toString().trim('"'))
        assertEquals(ErrorsTest::class.java.name, frame["className"].toString().trim('"'))

        val withData = errors("with data").single()
        assertEquals("7", path(withData, "error_context", "data", "order"))
        assertEquals("pay", path(withData, "labels", "screen"))
        assertEquals("true", path(errors("decorated").single(), "labels", "d"))
        assertTrue(backend.entries.none { path(it, "error_context", "error_message") == "ignored here" })
    }

    @Test
    fun aCrashIsSentFlushedAndHandedToThePreviousHandler() {
        var handed: Throwable? = null
        // The previous handler is installed before start so the SDK finds it in place; shutdown
        // must put back exactly this instance.
        val previous = Thread.UncaughtExceptionHandler { _, e -> handed = e }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        backend.start()

        val crash = IllegalStateException("crashed")
        // The exception is thrown on its own thread and joined, so it reaches the default handler
        // without failing the test thread.
        Thread { throw crash }.apply { start(); join() }
        backend.receive(500)
        val entry = backend.entries.single { path(it, "error_context", "error_message") == "crashed" }
        assertEquals("true", path(entry, "error_context", "is_crash"))
        // The SDK must hand the very same Throwable on to the previous handler.
        assertSame(crash, handed)

        MiroraRum.shutdown()
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun errorsLeaveTheGlobalSpanWhenErrorsAreIgnored() {
        backend.start()
        // An error reported while a plain global span is open becomes its child, in the same
        // trace.
        val kept = MiroraRum.getCustomTracer()!!.startGlobalSpan("kept")!!
        MiroraRum.reportError(IllegalStateException("inside"))
        val inside = errors("inside").single()
        kept.endSpan()

        // A tracer that ignores ERRORS opens a global span that errors do not join, so the outside
        // error has no parent id.
        val ignoring = MiroraRum.getCustomTracer(setOf(MiroraIgnoredInstrument.ERRORS))!!.startGlobalSpan("ignoring")!!
        MiroraRum.reportError(IllegalStateException("outside"))
        val outside = errors("outside").single()
        ignoring.endSpan()

        assertEquals(kept.traceId, path(inside, "trace_id"))
        assertEquals("\"${kept.spanId}\"", parent(inside))
        assertNull(parent(outside))
    }
}
