package com.mirora.android.sdk.traceexporter

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, like OtlpSpanKind.
 */
@Serializable
internal enum class OtlpStatusCode {
    STATUS_CODE_UNSET,
    STATUS_CODE_OK,
    STATUS_CODE_ERROR,
}
