package com.mirora.android.sdk.internal.features.instrumentations.vitals

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

enum class MeasurementUnits(val value: String) {
    Fps("fps"),
}

/**
 * One measurement as a one-shot detector emits it: oneShotOf("cold", "ms", 850) gives
 * "cold" to {"name":"cold","value":850,"units":"ms"}.
 */
internal fun oneShotOf(name: String, units: String, value: Number): Pair<String, JsonObject> =
    name to buildJsonObject {
        put("name", name)
        put("value", value)
        put("units", units)
    }
