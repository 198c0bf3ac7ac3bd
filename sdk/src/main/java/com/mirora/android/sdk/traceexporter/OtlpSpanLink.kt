/*
 * Holds one link from an exported span to another span's trace and span ids, with snake_case JSON
 * names, optional trace state, attributes and a dropped-attribute count.
 */
package com.mirora.android.sdk.traceexporter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpSpanLink(
    @SerialName("trace_id") val traceId: String,
    @SerialName("span_id") val spanId: String,
    @SerialName("trace_state") val traceState: String? = null,
    val attributes: List<OtlpKeyValue> = emptyList(),
    @SerialName("dropped_attributes_count") val droppedAttributesCount: Int = 0,
)
