/*
 * Holds at most one tap-target resolution in memory; each put replaces the previous value and
 * clear empties it.
 */
package com.mirora.android.sdk.internal.features.instrumentations.user_interaction

import com.mirora.android.sdk.internal.infrastructure.cache.ISingleValueCache

/**
 * Single-entry cache for tap-target resolutions.
 */
internal class TapTargetResolutionCache : ISingleValueCache<TapTargetResolution> {
    private var cachedValue: TapTargetResolution? = null

    /**
     * Returns null when nothing is stored, which differs from a stored resolution whose target is
     * null.
     */
    override fun get(): TapTargetResolution? = cachedValue

    override fun put(value: TapTargetResolution) {
        cachedValue = value
    }

    override fun clear() {
        cachedValue = null
    }
}
