/*
 * The spans emitted by one instrumentation scope, with an optional schema URL serialized as
 * schema_url.
 */
package com.mirora.android.sdk.traceexporter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpScopeSpans(
    val scope: OtlpInstrumentationScope,
    val spans: List<OtlpSpan>,
    @SerialName("schema_url")
    val schemaUrl: String? = null,
)
