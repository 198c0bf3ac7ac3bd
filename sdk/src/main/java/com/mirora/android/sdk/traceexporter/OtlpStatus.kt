/*
 * A span's status: a code, unset by default, and an optional message.
 */
package com.mirora.android.sdk.traceexporter

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpStatus(
    val code: OtlpStatusCode = OtlpStatusCode.STATUS_CODE_UNSET,
    val message: String? = null,
)
