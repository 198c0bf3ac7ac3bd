package com.mirora.android.sdk.internal.manager

import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.internal.infrastructure.serialization.jsonSerializer
import com.mirora.android.sdk.internal.infrastructure.serialization.toJsonElement
import com.mirora.android.sdk.internal.model.LogEntry

/**
 * Decode the list of cx_span entries handed over by a hybrid SDK into [LogEntry] values.
 *
 * Per-entry decoding is isolated: a payload that fails to decode is dropped with a debug
 * log rather than thrown, so a single bad entry cannot fail the whole batch. A
 * successfully-decoded entry whose `event_context.type` is blank is also dropped.
 * For the remaining entries the instrumentation attributes are rebuilt from `cx_rum`.
 */
internal fun decodeHybridSpanData(data: List<Map<String, Any?>>): List<LogEntry> {
    return data.mapNotNull { entry ->
        val decoded = runCatching {
            // The map goes through a JSON element first, so its values must be types that
            // toJsonElement can convert.
            jsonSerializer.decodeFromJsonElement(
                LogEntry.serializer(),
                entry.toJsonElement()
            )
        }.onFailure { error ->
            LogcatLogger.debug("[sendCxSpanData] dropped entry that failed to decode: ${error.message}")
        }.getOrNull() ?: return@mapNotNull null

        // Decoding alone does not reject a blank type, so this check runs after decoding.
        if (decoded.logData.data.eventContext.type.isBlank()) {
            LogcatLogger.debug("[sendCxSpanData] dropped entry with blank event_context.type")
            return@mapNotNull null
        }

        // copy keeps every decoded field; a null instrumentationData stays null and is not
        // rebuilt.
        decoded.copy(
            instrumentationData = decoded.instrumentationData?.rebuildAttributesFromCxRum(decoded.logData.data)
        )
    }
}
