package com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.protocols

import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.MetricKey
import com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.MobileVitalsSnapshot

/**
 * A detector that samples a figure over time and hands out the aggregate on demand.
 */
interface StreamingDetector<T : MetricKey> {
    fun start()
    fun pause()
    fun resume()
    fun close()
    fun sample()
    fun snapshot(shouldResetMeasurementWindows: Boolean): Map<T, MobileVitalsSnapshot>
}
