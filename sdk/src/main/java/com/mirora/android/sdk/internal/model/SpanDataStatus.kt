package com.mirora.android.sdk.internal.model

import kotlinx.serialization.Serializable

/**
 * A span's status code: -1 none, 0 unset, 1 ok, 2 error.
 */
@Serializable
internal data class SpanDataStatus(val code: Int)
