/*
 * Generic contract for storing, reading back, or dropping one instance.
 */
package com.mirora.android.sdk.internal.providers

internal interface IProvider<T> {
    fun set(instance: T)
    fun get(): T?
    fun clear()
}
