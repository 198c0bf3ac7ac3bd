package com.mirora.android.sdk.internal.features.instrumentations.protocols

/**
 * Represents a specific type of instrumentation (other than [IMonitorInstrumentation]) which is being instrumented due to a dispatched events invoked in the user land.
 * @param T: Represents the type of input received for this instrumentation.
 */
internal interface IEventInstrumentation<T> : IInstrumentation {
    /**
     * Suspending, so each event must be dispatched from a coroutine; one call handles one
     * user-land event of type T.
     */
    suspend fun dispatch(eventInput: T)
}
