package com.mirora.android.sdk.internal.model

import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.infrastructure.serialization.jsonSerializer
import com.mirora.android.sdk.model.MiroraLogSeverity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * One entry of a batch. Hybrid SDKs send their entries in this same JSON form.
 */
@Serializable
internal data class LogEntry(
    val timestamp: Long,
    @SerialName("applicationName") val applicationName: String = "",
    @SerialName("subsystemName") val subsystemName: String = Constants.SUBSYSTEM,
    val severity: Long = MiroraLogSeverity.Info.level,
    @SerialName("text") val logData: LogData,
    @SerialName("instrumentation_data") val instrumentationData: InstrumentationData? = null,
) {
    /**
     * The entry's severity follows its event's, which a beforeSend callback may have changed.
     */
    fun normalizeSeverity(): LogEntry = copy(severity = logData.data.eventContext.severity.level)
}

@Serializable
internal data class LogData(
    @SerialName("cx_rum") val data: CxRum,
)

/**
 * The span an entry was made from, with its attributes.
 */
@Serializable
internal data class InstrumentationData(
    @SerialName("otelSpan") val otelSpan: OtelSpan,
) {
    /**
     * Replaces the span's cx_rum.* attributes with the values of [cxRum], one per leaf of its JSON
     * (cx_rum.session_context.user_id from the field user_id of session_context); labels stay one
     * JSON value under cx_rum.labels.
     */
    fun rebuildAttributesFromCxRum(cxRum: CxRum): InstrumentationData {
        val rebuilt = otelSpan.attributes.filterKeys { !it.startsWith(Constants.SUBSYSTEM + ".") }.toMutableMap()
        fun flatten(prefix: String, element: JsonElement) {
            if (element is JsonObject && prefix != Constants.CxRumAttributes.LABELS) {
                element.forEach { (key, value) -> flatten("$prefix.$key", value) }
            } else {
                rebuilt[prefix] = if (element is JsonPrimitive) element else JsonPrimitive(element.toString())
            }
        }
        flatten(Constants.SUBSYSTEM, jsonSerializer.encodeToJsonElement(CxRum.serializer(), cxRum).jsonObject)
        return copy(otelSpan = otelSpan.copy(attributes = JsonObject(rebuilt)))
    }
}

@Serializable
internal data class OtelSpan(
    @SerialName("trace_id") val traceId: String,
    @SerialName("span_id") val spanId: String,
    @SerialName("parent_span_id") val parentSpanId: String? = null,
    val name: String,
    @SerialName("start_time") val startTime: Long,
    @SerialName("end_time") val endTime: Long,
    val status: SpanDataStatus = SpanDataStatus(0),
    val attributes: JsonObject = JsonObject(emptyMap()),
)
