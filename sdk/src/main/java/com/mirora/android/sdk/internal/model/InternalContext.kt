/*
 * Turns OpenTelemetry span attributes into a serializable record of an internal event name and its
 * JSON payload, yielding null unless the attributes mark a recognized internal event carrying
 * data.
 */
package com.mirora.android.sdk.internal.model

import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.extensions.getString
import com.mirora.android.sdk.internal.extensions.isInternalEvent
import com.mirora.android.sdk.internal.features.instrumentations.internal_log.InternalEventType
import com.mirora.android.sdk.internal.infrastructure.serialization.jsonSerializer
import io.opentelemetry.api.common.Attributes
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * SerialName pins the JSON keys to event and data, so renaming the properties leaves the JSON
 * unchanged.
 */
@Serializable
internal data class InternalContext(
    @SerialName("event")
    val event: String,
    @SerialName("data")
    val data: JsonObject,
) {
    companion object {
        fun create(attributes: Attributes): InternalContext? {
            if (!attributes.isInternalEvent()) {
                return null
            }

            val event = attributes.getString(Constants.SpanAttributes.INTERNAL_EVENT_TYPE) ?: return null
            // Only known internal event types are accepted
            InternalEventType.fromString(event) ?: return null
            val dataJson = attributes.getString(Constants.SpanAttributes.INTERNAL_EVENT_DATA) ?: return null
            // Invalid or non-object JSON throws from decodeFromString instead of returning null.
            val data = jsonSerializer.decodeFromString<JsonObject>(dataJson)
            return InternalContext(event, data)
        }
    }
}
