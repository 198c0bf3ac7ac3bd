/*
 * Reads typed values out of OpenTelemetry Attributes by key name and classifies an event from
 * them. The three getters wrap a name in a typed AttributeKey. Every is...Event check except
 * isErrorEvent reads the type key through getString and compares it with one MiroraEventType
 * value. isErrorEvent and severityAttributesExists instead read the severity as a long.
 */
package com.mirora.android.sdk.internal.extensions

import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.model.MiroraEventType
import com.mirora.android.sdk.model.MiroraLogSeverity
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes

/**
 * OpenTelemetry matches attributes by both name and type, so a value stored under the same name
 * with another type is not found and the getter returns null.
 */
internal fun Attributes.getString(key: String) = get(AttributeKey.stringKey(key))

internal fun Attributes.getLong(key: String) = get(AttributeKey.longKey(key))

internal fun Attributes.getBoolean(key: String) = get(AttributeKey.booleanKey(key))

internal fun Attributes.isNetworkEvent(): Boolean {
    val eventType = this.getString(Constants.SpanAttributes.EVENT_CONTEXT_TYPE)
    return eventType == MiroraEventType.NetworkRequest.value
}

internal fun Attributes.isCustomSpanEvent(): Boolean {
    return this.getString(Constants.SpanAttributes.EVENT_CONTEXT_TYPE) == MiroraEventType.CustomSpan.value
}

internal fun Attributes.isMobileVitalsEvent(): Boolean {
    return this.getString(Constants.SpanAttributes.EVENT_CONTEXT_TYPE) == MiroraEventType.MobileVitals.value
}

@SuppressWarnings("MagicNumber")
internal fun Attributes.isErrorEvent(): Boolean {
    // Unlike isErrorInstrumentationEvent, this looks only at severity, so an event of any type
    // logged at error level counts, and an error-type event at another level does not.
    return getLong(Constants.SpanAttributes.SEVERITY) == MiroraLogSeverity.Error.level
}

internal fun Attributes.isErrorInstrumentationEvent(): Boolean {
    return this.getString(Constants.SpanAttributes.EVENT_CONTEXT_TYPE) == MiroraEventType.Error.value
}

internal fun Attributes.isNavigationEvent(): Boolean {
    return this.getString(Constants.SpanAttributes.EVENT_CONTEXT_TYPE) == MiroraEventType.Navigation.value
}

internal fun Attributes.isLifecycleEvent(): Boolean {
    return this.getString(Constants.SpanAttributes.EVENT_CONTEXT_TYPE) == MiroraEventType.Lifecycle.value
}

internal fun Attributes.isCustomMeasurementEvent(): Boolean {
    return this.getString(Constants.SpanAttributes.EVENT_CONTEXT_TYPE) == MiroraEventType.Measurement.value
}

internal fun Attributes.isInteractionEvent(): Boolean {
    return this.getString(Constants.SpanAttributes.EVENT_CONTEXT_TYPE) == MiroraEventType.UserInteraction.value
}

internal fun Attributes.isInternalEvent(): Boolean {
    return this.getString(Constants.SpanAttributes.EVENT_CONTEXT_TYPE) == MiroraEventType.Internal.value
}

/**
 * True for any long severity, whatever its level.
 */
internal fun Attributes.severityAttributesExists(): Boolean {
    return getLong(Constants.SpanAttributes.SEVERITY) != null
}
