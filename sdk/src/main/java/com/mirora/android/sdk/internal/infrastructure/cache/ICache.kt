/*
 * The root contract of the SDK's caches.
 */
package com.mirora.android.sdk.internal.infrastructure.cache

interface ICache {
    fun clear()
}
