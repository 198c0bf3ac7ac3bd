/*
 * An OTLP array value: an ordered list of any-values, empty by default.
 */
package com.mirora.android.sdk.traceexporter

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpArrayValue(
    val values: List<OtlpAnyValue> = emptyList(),
)
