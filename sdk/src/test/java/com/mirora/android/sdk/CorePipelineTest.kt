package com.mirora.android.sdk

import com.mirora.android.sdk.Backend.Companion.path
import com.mirora.android.sdk.Backend.Companion.type
import com.mirora.android.sdk.model.MiroraLogSeverity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CorePipelineTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun logReachesTheBackend() {
        backend.start()
        MiroraRum.log(MiroraLogSeverity.Warning, "hello", mapOf("k" to 1), mapOf("l" to "v"))
        val entry = backend.await { type(it) == "log" }.single()
        assertEquals("hello", path(entry, "log_context", "message"))
        assertEquals("4", path(entry, "event_context", "severity"))
    }
}
