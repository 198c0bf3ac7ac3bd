/*
 * Checks decodeHybridSpanData, which turns raw hybrid entry maps into the SDK's own span data. The
 * entry helper builds a well-formed entry with an optional otelSpan. The tests check that
 * malformed and blank-typed entries are left out, and that span attributes are rebuilt from the
 * cx_rum block.
 */
package com.mirora.android.sdk.internal.manager

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DecodeHybridSpanDataTest {
    private fun entry(type: String, withSpan: Boolean = false): Map<String, Any?> = buildMap {
        put("timestamp", 1_700_000_000_000L)
        put(
            "text",
            mapOf(
                "cx_rum" to mapOf(
                    "timestamp" to 1_700_000_000_000L,
                    "session_context" to mapOf("session_id" to "s-1", "session_creation_date" to 1L, "user_id" to "u-1"),
                    "event_context" to mapOf("type" to type, "severity" to 5),
                ),
            ),
        )
        if (withSpan) {
            put(
                "instrumentation_data",
                mapOf(
                    "otelSpan" to mapOf(
                        "trace_id" to "t", "span_id" to "s", "name" to "hybrid", "start_time" to 1L, "end_time" to 2L,
                        "attributes" to mapOf("cx_rum.session_context.user_id" to "stale", "own" to "kept"),
                    ),
                ),
            )
        }
    }

    @Test
    fun keepsGoodEntriesAndDropsBadAndBlankTypedOnes() {
        // Of these three maps only the first survives: the second has text as a plain string, and
        // the third has a whitespace-only type.
        val decoded = decodeHybridSpanData(listOf(entry("error"), mapOf("text" to "not an entry"), entry(" ")))

        assertEquals(1, decoded.size)
        assertEquals("error", decoded.single().logData.data.eventContext.type)
        assertEquals("s-1", decoded.single().logData.data.sessionContext.sessionId)
    }

    @Test
    fun rebuildsTheSpanAttributesFromCxRum() {
        val attributes = decodeHybridSpanData(listOf(entry("log", withSpan = true))).single()
            .instrumentationData!!.otelSpan.attributes

        // The value from cx_rum overwrites the stale attribute, and the event type is added.
        // Attributes with no cx_rum counterpart, such as "own", are kept. trim('"') strips the
        // quotes JSON primitives print with.
        assertEquals("u-1", attributes["cx_rum.session_context.user_id"].toString().trim('"'))
        assertEquals("log", attributes["cx_rum.event_context.type"].toString().trim('"'))
        assertEquals("kept", attributes["own"].toString().trim('"'))
    }
}
