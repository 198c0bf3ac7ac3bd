/*
 * Wraps resource spans for export, counts their nested spans, and encodes the payload to JSON with
 * the shared serializer.
 */
package com.mirora.android.sdk.traceexporter

import com.mirora.android.sdk.internal.infrastructure.serialization.jsonSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MiroraTraceExporterData(
    @SerialName("resource_spans")
    val resourceSpans: List<OtlpResourceSpans>,
) {
    /**
     * Sums the spans over every scope of every resource, so scopes holding 3 and 2 spans give 5.
     */
    val spanCount: Int
        get() = resourceSpans.sumOf { rs -> rs.scopeSpans.sumOf { ss -> ss.spans.size } }

    fun toJson(): String = jsonSerializer.encodeToString(MiroraTraceExporterData.serializer(), this)
}
