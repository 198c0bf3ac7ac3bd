package com.mirora.android.sdk.internal.features.instrumentations.measurement

/**
 * Event details for a completed custom measurement.
 */
data class CustomMeasurementDetails(
    val name: String, val value: Long
)
