/*
 * Both IMonitorInstrumentation and IEventInstrumentation extend this interface, so
 * IInstrumentationManager can keep either kind in one list and return them by key.
 */
package com.mirora.android.sdk.internal.features.instrumentations.protocols

import android.app.Application
import com.mirora.android.sdk.internal.features.opentelemetry.span_factory.SpanFactory
import com.mirora.android.sdk.internal.infrastructure.clock.IClock
import com.mirora.android.sdk.internal.session.configuration.ISessionConfigurationsManager
import io.opentelemetry.api.trace.Tracer
import kotlinx.coroutines.CoroutineScope

/**
 * Dependencies shared by every instrumentation, whether it is monitor-driven or event-driven.
 */
internal interface IInstrumentation {
    val tracer: Tracer
    val application: Application
    val clock: IClock
    val configurationsManager: ISessionConfigurationsManager
    val spanFactory: SpanFactory
    /**
     * IEventInstrumentation.dispatch is suspending, so callers need a coroutine scope like this
     * one to launch it from.
     */
    val scope: CoroutineScope
}
