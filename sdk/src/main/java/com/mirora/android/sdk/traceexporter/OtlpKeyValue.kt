/*
 * One OTLP attribute: a string key paired with an any-value.
 */
package com.mirora.android.sdk.traceexporter

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpKeyValue(
    val key: String,
    val value: OtlpAnyValue,
)
