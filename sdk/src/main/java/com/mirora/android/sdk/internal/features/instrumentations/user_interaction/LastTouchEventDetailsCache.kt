/*
 * Keeps at most one ViewContext-and-Long pair in memory, and each put overwrites the previous
 * pair.
 */
package com.mirora.android.sdk.internal.features.instrumentations.user_interaction

import com.mirora.android.sdk.internal.infrastructure.cache.ISingleValueCache
import com.mirora.android.sdk.model.ViewContext

class LastTouchEventDetailsCache : ISingleValueCache<Pair<ViewContext, Long>> {
    /**
     * Null means empty, both before the first put and after clear, so get returns null then.
     */
    private var cachedValue: Pair<ViewContext, Long>? = null

    override fun get(): Pair<ViewContext, Long>? {
        return cachedValue
    }

    override fun put(value: Pair<ViewContext, Long>) {
        cachedValue = value
    }

    override fun clear() {
        cachedValue = null
    }
}
