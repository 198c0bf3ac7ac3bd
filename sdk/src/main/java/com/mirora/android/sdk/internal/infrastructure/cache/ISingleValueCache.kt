/*
 * Contract for a single-value cache whose get may return null.
 */
package com.mirora.android.sdk.internal.infrastructure.cache

interface ISingleValueCache<T> : ICache {
    fun get(): T?
    fun put(value: T)
}
