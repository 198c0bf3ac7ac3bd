/*
 * Names the instrumentation scope that produced spans; version is optional.
 */
package com.mirora.android.sdk.traceexporter

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpInstrumentationScope(
    val name: String,
    val version: String? = null,
)
