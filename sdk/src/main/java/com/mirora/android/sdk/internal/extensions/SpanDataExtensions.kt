/*
 * Turns a finished span's status code into a SpanDataStatus holding an integer.
 */
package com.mirora.android.sdk.internal.extensions

import com.mirora.android.sdk.internal.model.SpanDataStatus
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.sdk.trace.data.SpanData

// Status codes: -1 when no code is present, otherwise 0 = UNSET, 1 = OK, 2 = ERROR.
internal fun SpanData.spanStatus() : SpanDataStatus {
    return SpanDataStatus(
        when (this.status.statusCode) {
            StatusCode.UNSET -> 0
            StatusCode.OK -> 1
            StatusCode.ERROR -> 2
            null -> -1
        }
    )
}
