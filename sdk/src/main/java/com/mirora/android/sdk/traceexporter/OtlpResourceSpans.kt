/*
 * Groups scope spans under one resource, the top level of an OTLP trace payload; the schema URL is
 * optional.
 */
package com.mirora.android.sdk.traceexporter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpResourceSpans(
    val resource: OtlpResource,
    @SerialName("scope_spans")
    val scopeSpans: List<OtlpScopeSpans>,
    @SerialName("schema_url")
    val schemaUrl: String? = null,
)
