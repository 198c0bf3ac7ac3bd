/*
 * Turns custom measurements into spans of Measurement type, one per value, named after the
 * measurement and carrying its name and value. Both entry points end in send. dispatch sends
 * without labels, while dispatchTimeMeasurement is not suspending and passes labels for finished
 * time measurements.
 */
package com.mirora.android.sdk.internal.features.instrumentations.measurement

import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IEventInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IInstrumentation
import com.mirora.android.sdk.internal.model.MiroraEventType

/**
 * Sends custom measurements: a named value, or the milliseconds of a finished time measurement.
 */
internal class CustomMeasurementInstrumentation(deps: IInstrumentation) :
    IEventInstrumentation<CustomMeasurementDetails>, IInstrumentation by deps {

    override suspend fun dispatch(eventInput: CustomMeasurementDetails) {
        send(eventInput.name, eventInput.value, null)
    }

    fun dispatchTimeMeasurement(normalizedKey: String, value: Long, labels: Map<String, Any>) {
        send(normalizedKey, value, labels)
    }

    private fun send(name: String, value: Long, labels: Map<String, Any>?) {
        val span = spanFactory.startSpan(tracer, name, MiroraEventType.Measurement, labels = labels)
        span.setAttribute(Constants.SpanAttributes.MEASUREMENT_NAME, name)
        span.setAttribute(Constants.SpanAttributes.MEASUREMENT_VALUE, value)
        span.end()
    }
}
