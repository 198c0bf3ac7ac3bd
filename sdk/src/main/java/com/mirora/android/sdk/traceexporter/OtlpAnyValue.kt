package com.mirora.android.sdk.traceexporter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OTLP AnyValue. Every field defaults to null, and null fields are left out of
 * the output unless the format encodes defaults.
 * int_value is carried as a string.
 */
@Serializable
internal data class OtlpAnyValue(
    @SerialName("string_value")
    val stringValue: String? = null,
    @SerialName("bool_value")
    val boolValue: Boolean? = null,
    @SerialName("int_value")
    val intValue: String? = null,
    @SerialName("double_value")
    val doubleValue: Double? = null,
    @SerialName("array_value")
    val arrayValue: OtlpArrayValue? = null,
)
