/*
 * Turns each CustomLogDetails into one span named log, of Log type. The span factory receives the
 * severity and labels, and the message is set as an attribute.
 */
package com.mirora.android.sdk.internal.features.instrumentations.log

import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IEventInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IInstrumentation
import com.mirora.android.sdk.internal.infrastructure.serialization.toJsonElement
import com.mirora.android.sdk.internal.model.MiroraEventType

/**
 * Sends the app's own log lines, with their severity, data and labels.
 */
internal class CustomLogInstrumentation(deps: IInstrumentation) :
    IEventInstrumentation<CustomLogDetails>, IInstrumentation by deps {

    override suspend fun dispatch(eventInput: CustomLogDetails) {
        val span = spanFactory.startSpan(tracer, "log", MiroraEventType.Log, eventInput.severity, eventInput.labels)
        span.setAttribute(Constants.SpanAttributes.LOG, eventInput.message)
        // The data map is sent as one JSON string. Null data sets no attribute, while an empty map
        // sends an empty JSON object.
        eventInput.data?.let { span.setAttribute(Constants.SpanAttributes.LOG_DATA, it.toJsonElement().toString()) }
        span.end()
    }
}
