package com.mirora.android.sdk.internal.features.instrumentations.protocols

/**
 * An interface that should be implemented by components that monitor some state.
 * Implementations should notify the provided [monitorListener] when the state changes.
 */
interface IMonitor<T> {
    /**
     * Receives each state change, but only after start has been called.
     */
    val monitorListener: IMonitorListener<T>

    /**
     * Starts monitoring the state, notifying the specified listener on state changes.
     * Ensure this invoked in order for listeners to get notified.
     */
    fun start()


    /**
     * Stops monitoring the relevant instrumentation.
     * Should be called when monitoring in no longer required.
     */
    fun stop()
}
