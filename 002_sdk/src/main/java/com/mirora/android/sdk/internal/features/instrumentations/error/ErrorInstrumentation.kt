package com.mirora.android.sdk.internal.features.instrumentations.error

import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.internal.infrastructure.serialization.toJsonElement

import io.opentelemetry.api.trace.Span

/**
 * Sets a span attribute whose value is the JSON serialisation of [value], warning and skipping
 * it if it isn't serialisable.
 */
internal fun Span.setSerializedAttribute(key: String, value: Map<String, Any>, label: String) {
    // Only the JSON conversion is guarded; on failure the attribute is left unset and a warning is
    // logged instead of throwing.
    runCatching { value.toJsonElement() }
        .onSuccess { setAttribute(key, it.toString()) }
        .onFailure { LogcatLogger.warn("$label not serializable, skipping: ${it.message}") }
}
