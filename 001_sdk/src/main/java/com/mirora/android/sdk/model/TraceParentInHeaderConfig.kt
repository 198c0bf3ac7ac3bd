package com.mirora.android.sdk.model

import kotlinx.serialization.Serializable

/**
 * When [enabled], network requests carry a W3C traceparent header; with [allowedTracingUrls] set,
 * only requests whose url matches one of its patterns do.
 */
@Serializable
data class TraceParentInHeaderConfig(
    val enabled: Boolean = false,
    val allowedTracingUrls: List<String> = emptyList(),
)
