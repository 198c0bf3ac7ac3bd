package com.mirora.android.sdk.internal.features.instrumentations.vitals.detectors.protocols

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.JsonObject

/**
 * A detector that emits single measurements, each as its name and its JSON value.
 */
interface OneShotDetector {
    val events: SharedFlow<Pair<String, JsonObject>>
    fun start()
    fun close()
}
