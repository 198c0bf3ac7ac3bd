/*
 * Pairs an internal event type with the JSON snapshot sent with it.
 */
package com.mirora.android.sdk.internal.features.instrumentations.internal_log

import kotlinx.serialization.json.JsonObject

internal data class InternalLogDetails(
    val type: InternalEventType,
    val snapshot: JsonObject,
)
