package com.mirora.android.sdk.model

import kotlinx.serialization.Serializable

/**
 * When [enabled], network requests carry a W3C traceparent header of their span.
 */
@Serializable
data class TraceParentInHeaderConfig(
    val enabled: Boolean = false,
)
