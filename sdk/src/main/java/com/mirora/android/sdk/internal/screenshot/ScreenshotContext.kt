/*
 * Serializable per-screenshot metadata; timestamp is written under the key segmentTimestamp.
 */
package com.mirora.android.sdk.internal.screenshot

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * screenshotIndex is Transient: it is never serialized, so decoding yields -1.
 */
@Serializable
internal data class ScreenshotContext(
    val screenshotId: String,
    val page: Int,
    @Transient
    val screenshotIndex: Int = -1,
    @SerialName("segmentTimestamp")
    val timestamp: Long,
    val isManual: Boolean = false
)
