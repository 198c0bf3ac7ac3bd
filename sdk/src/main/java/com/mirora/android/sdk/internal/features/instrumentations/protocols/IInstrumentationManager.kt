package com.mirora.android.sdk.internal.features.instrumentations.protocols

import com.mirora.android.sdk.internal.model.InstrumentationKey
import com.mirora.android.sdk.internal.session.configuration.ISessionConfigurationsManager

/**
 * Represents a manager for various instrumentations.
 * Handles lifecycle events such as shutdown initiation, starting and stopping of instrumentations.
 */
internal interface IInstrumentationManager {

    val instrumentations: List<IInstrumentation>

    val configurationsManager: ISessionConfigurationsManager

    /**
     * Retrieves an instance of the specified instrumentation, or null if it's not available.
     */
    fun <T : IInstrumentation> getInstrumentation(key: InstrumentationKey): T?

    /**
     * Shuts down the instrumentation manager and performs cleanup tasks.
     */
    fun shutdown()

    /**
     * Starts monitoring all instrumentations extended with [IMonitorInstrumentation].
     */
    fun startMonitorInstrumentations() {
        // Only monitor instrumentations are started here; event instrumentations act when dispatch
        // is called. An empty list does nothing.
        instrumentations.forEach { instrumentation ->
            if (instrumentation is IMonitorInstrumentation) {
                instrumentation.monitor()
            }
        }
    }

    /**
     * Stops monitoring all instrumentations extended with [IMonitorInstrumentation].
     */
    fun stopMonitorInstrumentations() {
        instrumentations.forEach { instrumentation ->
            if (instrumentation is IMonitorInstrumentation) {
                // close comes from Closeable. Only monitor instrumentations are closed here, and
                // event instrumentations are left untouched.
                instrumentation.close()
            }
        }
    }
}
