/*
 * Describes one trace span as a serializable record, giving each multiword property a snake_case
 * JSON key through @SerialName while single-word properties keep their own names.
 */
package com.mirora.android.sdk.traceexporter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Trace ID, span ID, name and both timestamps have no defaults, so decoding fails when any of them
 * is absent; every other field falls back to null, empty or zero.
 */
@Serializable
internal data class OtlpSpan(
    @SerialName("trace_id")
    val traceId: String,
    @SerialName("span_id")
    val spanId: String,
    @SerialName("parent_span_id")
    val parentSpanId: String? = null,
    @SerialName("trace_state")
    val traceState: String? = null,
    val name: String,
    val kind: OtlpSpanKind = OtlpSpanKind.SPAN_KIND_INTERNAL,
    @SerialName("start_time_unix_nano")
    val startTimeUnixNano: String,
    @SerialName("end_time_unix_nano")
    val endTimeUnixNano: String,
    val attributes: List<OtlpKeyValue> = emptyList(),
    val events: List<OtlpSpanEvent> = emptyList(),
    val links: List<OtlpSpanLink> = emptyList(),
    val status: OtlpStatus? = null,
    @SerialName("dropped_attributes_count")
    val droppedAttributesCount: Int = 0,
    @SerialName("dropped_events_count")
    val droppedEventsCount: Int = 0,
    @SerialName("dropped_links_count")
    val droppedLinksCount: Int = 0,
)
