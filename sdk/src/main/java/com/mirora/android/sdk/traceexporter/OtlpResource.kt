/*
 * The resource spans come from: its attributes and a dropped-attribute count, serialized with
 * snake_case names.
 */
package com.mirora.android.sdk.traceexporter

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpResource(
    val attributes: List<OtlpKeyValue> = emptyList(),
    @SerialName("dropped_attributes_count")
    val droppedAttributesCount: Int = 0,
)
