/*
 * Listens to ActivityLifecycleMonitor and turns each LifecycleEvent into one immediately ended
 * span of Lifecycle type. The span carries the event type and screen name.
 */
package com.mirora.android.sdk.internal.features.instrumentations.lifecycle

import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IMonitorInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IMonitorListener
import com.mirora.android.sdk.internal.infrastructure.lifecycle.ActivityLifecycleMonitor
import com.mirora.android.sdk.internal.infrastructure.lifecycle.LifecycleEvent
import com.mirora.android.sdk.internal.model.MiroraEventType

/**
 * Sends one lifecycle event for each activity lifecycle callback, named after the activity.
 */
internal class LifecycleInstrumentation(deps: IInstrumentation) : IMonitorInstrumentation, IInstrumentation by deps {
    /**
     * One listener instance is kept in a field, so close removes exactly what monitor added.
     */
    private val listener = IMonitorListener<LifecycleEvent> { event ->
        val span = spanFactory.startSpan(tracer, event.eventType, MiroraEventType.Lifecycle)
        span.setAttribute(Constants.SpanAttributes.LIFECYCLE_EVENT, event.eventType)
        span.setAttribute(Constants.SpanAttributes.EVENT_VIEW_NAME, event.screenName)
        span.end()
    }

    override fun monitor() = ActivityLifecycleMonitor.addListener(listener)

    override fun close() = ActivityLifecycleMonitor.removeListener(listener)
}
