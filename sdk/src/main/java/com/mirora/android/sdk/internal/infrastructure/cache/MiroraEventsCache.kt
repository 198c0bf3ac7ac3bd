/*
 * Keeps MiroraLog entries in one process-wide in-memory list, in insertion order, behind the
 * IMultiValueCache contract.
 */
package com.mirora.android.sdk.internal.infrastructure.cache

import com.mirora.android.sdk.internal.model.MiroraLog

internal object MiroraEventsCache : IMultiValueCache<MiroraLog> {
    private val cache = mutableListOf<MiroraLog>()

    /**
     * Returns a snapshot copy, so later puts or removes do not change a list already handed out.
     */
    override fun getAll(): List<MiroraLog> = cache.toList()

    override fun putAll(values: List<MiroraLog>) {
        cache.addAll(values)
    }

    override fun put(value: MiroraLog) {
        cache.add(value)
    }

    override fun remove(value: MiroraLog) {
        // Removes only the first equal entry, so duplicates added earlier stay.
        cache.remove(value)
    }

    override fun clear() {
        cache.clear()
    }

    override fun size(): Int {
        return cache.size
    }

    override fun contains(value: MiroraLog): Boolean {
        return cache.contains(value)
    }
}
