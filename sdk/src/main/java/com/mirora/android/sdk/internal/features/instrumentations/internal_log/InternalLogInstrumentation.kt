/*
 * Turns each InternalLogDetails into one span of Internal type, named after the event's string
 * value. The span carries that value again as an attribute, plus the snapshot serialized as JSON
 * text, and is ended at once. The tracer and span factory come from the shared dependencies it
 * delegates to.
 */
package com.mirora.android.sdk.internal.features.instrumentations.internal_log

import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IEventInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IInstrumentation
import com.mirora.android.sdk.internal.model.MiroraEventType

/**
 * Sends the SDK's own events, such as the configuration it was initialized with.
 */
internal class InternalLogInstrumentation(deps: IInstrumentation) :
    IEventInstrumentation<InternalLogDetails>, IInstrumentation by deps {

    override suspend fun dispatch(eventInput: InternalLogDetails) {
        val span = spanFactory.startSpan(tracer, eventInput.type.value, MiroraEventType.Internal)
        span.setAttribute(Constants.SpanAttributes.INTERNAL_EVENT_TYPE, eventInput.type.value)
        span.setAttribute(Constants.SpanAttributes.INTERNAL_EVENT_DATA, eventInput.snapshot.toString())
        span.end()
    }
}
