package com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors

import com.mirora.android.sdk.internal.features.instrumentations.vitals.MeasurementUnits
import com.mirora.android.sdk.internal.utils.roundTo2Digits
import kotlin.math.ceil

/**
 * Keeps the samples taken since the last snapshot. A snapshot of no samples has NaN figures.
 */
internal class MeasurementWindow {
    private val samples = mutableListOf<Double>()

    @Synchronized
    fun add(value: Double) {
        samples.add(value)
    }

    @Synchronized
    fun snapshotAndReset(units: MeasurementUnits): MobileVitalsSnapshot {
        if (samples.isEmpty()) return MobileVitalsSnapshot(Double.NaN, Double.NaN, Double.NaN, Double.NaN, units.value)
        val sorted = samples.sorted()
        samples.clear()
        // The nearest-rank percentile: of 20 samples, the 19th smallest.
        val p95 = sorted[(ceil(0.95 * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)]
        return MobileVitalsSnapshot(
            min = sorted.first().roundTo2Digits(),
            max = sorted.last().roundTo2Digits(),
            avg = sorted.average().roundTo2Digits(),
            p95 = p95.roundTo2Digits(),
            units = units.value,
        )
    }

    @Synchronized
    fun clear() {
        samples.clear()
    }
}
