package com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors

/**
 * The figures that streaming detectors measure, each under the key it is sent with.
 */
sealed interface MetricKey {
    val key: String

    enum class FpsMetric(override val key: String) : MetricKey {
        Fps("fps"),
    }
}
