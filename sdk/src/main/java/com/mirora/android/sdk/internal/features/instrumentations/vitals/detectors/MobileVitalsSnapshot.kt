package com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors

import kotlinx.serialization.Serializable

/**
 * The figures of one measurement window: its samples' minimum, maximum, average and 95th
 * percentile, in [units].
 */
@Serializable
data class MobileVitalsSnapshot(
    val min: Double,
    val max: Double,
    val avg: Double,
    val p95: Double,
    val units: String,
)
