package com.mirora.android.sdk.internal.features.instrumentations.protocols

import java.io.Closeable

/**
 * Represents a specific type of instrumentation (other than [IEventInstrumentation]) which requires monitoring
 * some sort of state or event caused without being triggered by the user.
 */
internal interface IMonitorInstrumentation : IInstrumentation, Closeable{
    /**
     * Starts the monitoring process of the relevant instrumentation.
     * Ensure this invoked in order for listeners to get notified.
     */
    fun monitor()
}
