/*
 * Contract for caches holding many values of one type, extending ICache with bulk and per-value
 * access.
 */
package com.mirora.android.sdk.internal.infrastructure.cache

internal interface IMultiValueCache<T> : ICache {
    fun getAll(): List<T>
    fun putAll(values: List<T>)
    fun put(value: T)
    fun remove(value: T)
    fun contains(value: T): Boolean
    fun size(): Int
}
