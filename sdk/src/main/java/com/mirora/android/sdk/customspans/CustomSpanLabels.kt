/*
 * Builds a span's label map by applying each override layer onto the base map with Kotlin's map
 * plus, which creates a new map and leaves the inputs unchanged.
 */
package com.mirora.android.sdk.customspans

/**
 * Merges label layers left-to-right with later values overriding earlier ones on key collision.
 * Used to combine SDK labels, global span labels, and per-span labels onto a single span attribute.
 *
 * - `null` layers are skipped.
 */
internal fun mergeCustomSpanLabels(
    sdkLabels: Map<String, Any>,
    vararg overrideLayers: Map<String, Any>?,
): Map<String, Any> {
    var merged: Map<String, Any> = sdkLabels
    for (layer in overrideLayers) {
        if (layer != null) merged = merged + layer
    }
    return merged
}
