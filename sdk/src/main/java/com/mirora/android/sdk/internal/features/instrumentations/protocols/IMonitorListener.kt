package com.mirora.android.sdk.internal.features.instrumentations.protocols

/**
 * An interface for receiving the results of an [IMonitor].
 */
fun interface IMonitorListener<T> {
    /**
     * Called with each result reported by the owning IMonitor.
     */
    fun handleMonitorResult(result: T)
}
