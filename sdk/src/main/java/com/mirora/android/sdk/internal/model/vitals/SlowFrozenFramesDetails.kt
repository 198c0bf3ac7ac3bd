/*
 * Holds optional mobile-vitals snapshots for slow and frozen frames, serialized with
 * kotlinx.serialization under snake_case keys.
 */
package com.mirora.android.sdk.internal.model.vitals

import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.MobileVitalsSnapshot
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing key leaves its field null.
 */
@Serializable
data class SlowFrozenFramesDetails(
    @SerialName("slow_frames")
    val slowFrames: MobileVitalsSnapshot? = null,
    @SerialName("frozen_frames")
    val frozenFrames: MobileVitalsSnapshot? = null
)
