/*
 * Lists the span kinds an exported span can carry; kotlinx.serialization writes each constant by
 * its name.
 */
package com.mirora.android.sdk.traceexporter

import kotlinx.serialization.Serializable

@Serializable
internal enum class OtlpSpanKind {
    SPAN_KIND_UNSPECIFIED,
    SPAN_KIND_INTERNAL,
    SPAN_KIND_SERVER,
    SPAN_KIND_CLIENT,
    SPAN_KIND_PRODUCER,
    SPAN_KIND_CONSUMER,
}
