package com.mirora.android.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The session's counts at the moment of a snapshot event.
 */
@Serializable
data class SnapshotContext(
    val timestamp: Long,
    @SerialName("errorCount") val errorCount: Int,
    @SerialName("actionCount") val actionCount: Int,
    @SerialName("viewCount") val viewCount: Int,
    @SerialName("hasRecording") val hasRecording: Boolean = false,
)
