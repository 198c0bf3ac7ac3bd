/*
 * Exercises the SDK end to end against a Backend rule that collects the entries it sends, and
 * checks the context each entry carries. Each test calls backend.start, sometimes with changed
 * options, then acts through MiroraRum and waits on backend.await for matching entries before
 * checking their JSON by path. The helpers read a log message, wait for one log with given text,
 * and take snapshot_context from the cx_rum block. hybridEntry builds a small hybrid payload for
 * sendCxSpanData.
 */
package com.mirora.android.sdk

import com.mirora.android.sdk.Backend.Companion.cxRum
import com.mirora.android.sdk.Backend.Companion.path
import com.mirora.android.sdk.Backend.Companion.type
import com.mirora.android.sdk.model.ExcludableInstrumentation
import com.mirora.android.sdk.model.MiroraLogSeverity
import com.mirora.android.sdk.model.UserContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionContextTest {
    @get:Rule
    val backend = Backend()

    private fun message(entry: JsonObject) = path(entry, "log_context", "message")
    /**
     * Waits for entries whose log message equals the text. single() fails the test if none or more
     * than one match, so each message used in a test must be unique.
     */
    private fun logged(text: String) = backend.await { message(it) == text }.single()
    /**
     * Null when the cx_rum block has no snapshot_context key. The snapshot tests use this to tell
     * entries that carry a snapshot from those that do not.
     */
    private fun snapshot(entry: JsonObject) = cxRum(entry)["snapshot_context"]?.jsonObject

    @Test
    fun userLabelsAndApplicationContextReachLaterEntries() {
        backend.start()
        MiroraRum.userContext = UserContext(userId = "u-7", userName = "Ada", userEmail = "ada@example.com")
        MiroraRum.labels = mapOf("tier" to "gold")
        MiroraRum.setApplicationContext("shop", "3.1")
        // Reads the values back before logging to show the setters keep what was given.
        assertEquals("u-7", MiroraRum.userContext.userId)
        assertEquals(mapOf("tier" to "gold"), MiroraRum.labels)
        MiroraRum.log(MiroraLogSeverity.Info, "after")

        val entry = logged("after")
        assertEquals("u-7", path(entry, "session_context", "user_id"))
        assertEquals("ada@example.com", path(entry, "session_context", "user_email"))
        assertEquals("gold", path(entry, "labels", "tier"))
        assertEquals("shop", path(entry, "version_metadata", "app_name"))
        assertEquals("3.1", path(entry, "version_metadata", "app_version"))
    }

    @Test
    fun viewChangesSendOneNavigationEntryEach() {
        backend.start()
        MiroraRum.setViewContext("home")
        MiroraRum.setViewContext("home")
        MiroraRum.setViewContext("cart")
        MiroraRum.log(MiroraLogSeverity.Info, "on cart")

        assertEquals("cart", path(logged("on cart"), "view_context", "view"))
        val navigations = backend.entries.filter { type(it) == "navigation" }
        assertEquals(listOf("home", "cart"), navigations.map { path(it, "view_context", "view") })
    }

    @Test
    fun aNewSessionGivesANewIdAndResetsTheSnapshotCounts() {
        backend.start()
        val first = MiroraRum.getSessionId()
        MiroraRum.reportError(IllegalStateException("boom"))
        // Waits until the error has been sent, so it has been counted in the first session before
        // createNewSession runs.
        backend.await { type(it) == "error" }

        MiroraRum.createNewSession()
        val second = MiroraRum.getSessionId()
        assertNotEquals(first, second)
        MiroraRum.log(MiroraLogSeverity.Info, "new session")
        val entry = logged("new session")
        assertEquals(second, path(entry, "session_context", "session_id"))
        // The error from the first session must not show up in the new session's snapshot:
        // errorCount starts again at "0".
        assertEquals("0", snapshot(entry)!!["errorCount"].toString())
    }

    @Test
    fun sampledOutSessionsSendOnlyInternalAndExcludedEntries() {
        // A sample rate of 0 samples the session out. Only CustomLogs is excluded from sampling,
        // so the measurement and the hybrid error should be dropped while the log still goes
        // through.
        backend.start(backend.options().copy(sessionSampleRate = 0, excludeFromSampling = listOf(ExcludableInstrumentation.CustomLogs)))
        MiroraRum.sendCustomMeasurement("dropped", 1)
        MiroraRum.log(MiroraLogSeverity.Info, "kept")
        MiroraRum.sendCxSpanData(listOf(hybridEntry("error")))

        logged("kept")
        // Called after "kept" arrives so the type check also covers entries sent later. The
        // expected set is then only internal and log.
        backend.receive(500)
        assertEquals(setOf("internal", "log"), backend.entries.map { type(it) }.toSet())
    }

    @Test
    fun beforeSendEditsDropsAndReclassifiesEntries() {
        backend.start(
            backend.options().copy(
                beforeSend = { event ->
                    when {
                        event.message == "secret" -> null
                        // An error is demoted to Warning rather than dropped. The test expects
                        // this to appear as severity "4" and not to raise errorCount.
                        event.eventType == "error" -> event.copy(severity = MiroraLogSeverity.Warning)
                        // Changes both message and labels in one copy. The test then checks that
                        // the edit reaches the labels and the span attributes as well as
                        // log_context.
                        event.message == "edit me" -> event.copy(message = "edited", labels = mapOf("by" to "callback"))
                        else -> event
                    }
                },
            ),
        )
        MiroraRum.log(MiroraLogSeverity.Info, "secret")
        MiroraRum.reportError(IllegalStateException("soft"))
        MiroraRum.log(MiroraLogSeverity.Info, "edit me")

        val edited = logged("edited")
        assertEquals("callback", path(edited, "labels", "by"))
        val attributes = edited["instrumentation_data"]!!.jsonObject["otelSpan"]!!.jsonObject["attributes"]!!.jsonObject
        // The attribute is a JSON string primitive, so toString() includes the quotes. This shows
        // the otel span is built from the edited event, not the original.
        assertEquals("\"edited\"", attributes["cx_rum.log_context.message"].toString())
        val error = backend.await { type(it) == "error" }.single()
        assertEquals("4", path(error, "event_context", "severity"))
        // The error is counted only if it is still an error after beforeSend. Here it was demoted
        // to Warning, so errorCount stays "0".
        assertEquals("a demoted error is not counted", "0", snapshot(error)!!["errorCount"].toString())
        assertTrue(backend.entries.none { message(it) == "secret" })
    }

    @Test
    fun snapshotsMarkTheFirstEventErrorsAndTheEventAfterAUserChange() {
        backend.start()
        // The internal entry sent on start is expected to carry a snapshot, since it is the
        // session's first event.
        backend.await { type(it) == "internal" }.single().let { assertTrue(snapshot(it) != null) }
        MiroraRum.log(MiroraLogSeverity.Info, "plain")
        // An ordinary log after the first event carries no snapshot.
        assertNull(snapshot(logged("plain")))

        MiroraRum.reportError(IllegalStateException("boom"))
        // The first error of the session carries a snapshot with errorCount 1.
        assertEquals("1", snapshot(backend.await { type(it) == "error" }.single())!!["errorCount"].toString())

        MiroraRum.userContext = UserContext(userId = "u-1")
        MiroraRum.log(MiroraLogSeverity.Info, "after user")
        // Changing the user arms a snapshot for the next entry sent.
        assertTrue(snapshot(logged("after user")) != null)
    }

    @Test
    fun aTriggerConsumedByADroppedEventArmsTheNextOne() {
        backend.start(backend.options().copy(beforeSend = { if (it.message == "dropped") null else it }))
        backend.await { type(it) == "internal" }
        MiroraRum.userContext = UserContext(userId = "u-2")
        // beforeSend drops this log, which was the first event after the user change. The trigger
        // it used must still lead to a snapshot on a later entry.
        MiroraRum.log(MiroraLogSeverity.Info, "dropped")
        backend.receive(300)
        // The receive, flush, receive sequence lets the dropped log go fully through the send path
        // before "next" is logged.
        MiroraRum.flush()
        backend.receive(300)
        MiroraRum.log(MiroraLogSeverity.Info, "next")
        assertTrue(snapshot(logged("next")) != null)
    }

    companion object {
        /**
         * A small hybrid entry with a fixed timestamp and session id "hybrid" and the given event
         * type. It is shaped like the maps decodeHybridSpanData reads.
         */
        fun hybridEntry(type: String): Map<String, Any> = mapOf(
            "timestamp" to 1L,
            "text" to mapOf(
                "cx_rum" to mapOf(
                    "timestamp" to 1L,
                    "session_context" to mapOf("session_id" to "hybrid", "session_creation_date" to 1L),
                    "event_context" to mapOf("type" to type, "severity" to 5),
                ),
            ),
        )
    }
}
