package com.mirora.android.sdk.model

/**
 * One measured figure handed over by a hybrid framework's mobile-vitals code.
 */
data class HybridMetric(
    val name: String,
    val value: Double,
    val units: String,
)
