/*
 * Wraps an OpenTelemetry span so callers can set typed attributes, record events, set a status and
 * end it. Instances can only be made through the internal constructor, so the SDK creates them,
 * for example as the child spans of a global span.
 */
package com.mirora.android.sdk.customspans

import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import java.util.concurrent.TimeUnit

/**
 * Wrapper around OpenTelemetry [Span] for SDK-managed custom spans.
 * Child spans of a global span are created via [MiroraGlobalSpan.startCustomSpan].
 */
class MiroraCustomSpan internal constructor(
    internal val span: Span
) {

    /**
     * Ends the span.
     */
    fun endSpan() {
        span.end()
    }

    /**
     * Sets an attribute with a string value.
     */
    fun setAttribute(key: String, value: String) {
        span.setAttribute(key, value)
    }

    /**
     * Sets an attribute with an int value.
     */
    fun setAttribute(key: String, value: Int) {
        // OpenTelemetry stores integers as long attributes, so an Int is widened first; 42 is
        // stored as 42L.
        span.setAttribute(key, value.toLong())
    }

    /**
     * Sets an attribute with a double value.
     */
    fun setAttribute(key: String, value: Double) {
        span.setAttribute(key, value)
    }

    /**
     * Sets an attribute with a boolean value.
     */
    fun setAttribute(key: String, value: Boolean) {
        span.setAttribute(key, value)
    }

    /**
     * Adds an event to the span, optionally with a timestamp.
     *
     * @param name the name of the event
     * @param attributes the attributes of the event
     * @param timestamp the timestamp of the event
     * @param unit the unit of the timestamp
     */
    @JvmOverloads
    fun addEvent(name: String, attributes: Map<String, Any>? = null, timestamp: Long = 0, unit: TimeUnit = TimeUnit.MILLISECONDS) {
        val attributeBuilder = attributes?.let { buildAttributes(it) }

        // A timestamp of 0 means none was given, so the four branches choose between four addEvent
        // calls: attributes with a timestamp, attributes only, a timestamp only (with empty
        // attributes), or the name only. A non-null but empty map still takes an attributes
        // branch.
        if (attributeBuilder != null && timestamp != 0L) {
            span.addEvent(name, attributeBuilder, timestamp, unit)
        } else if (attributeBuilder != null) {
            span.addEvent(name, attributeBuilder)
        } else if (timestamp != 0L) {
            span.addEvent(name, Attributes.empty(), timestamp, unit)
        } else {
            span.addEvent(name)
        }
    }

    private fun buildAttributes(attributes: Map<String, Any>): Attributes {
        val builder = Attributes.builder()
        for ((key, value) in attributes) {
            // Int values go to long keys and Float values go to double keys. Values of any other
            // type are skipped without notice, so {a=1, b=[1]} yields only a=1.
            when (value) {
                is String -> builder.put(AttributeKey.stringKey(key), value)
                is Int -> builder.put(AttributeKey.longKey(key), value.toLong())
                is Long -> builder.put(AttributeKey.longKey(key), value)
                is Double -> builder.put(AttributeKey.doubleKey(key), value)
                is Float -> builder.put(AttributeKey.doubleKey(key), value.toDouble())
                is Boolean -> builder.put(AttributeKey.booleanKey(key), value)
                else -> continue
            }
        }
        return builder.build()
    }

    /**
     * Sets the status of the span.
     *
     * @param status the status of the span
     */
    fun setStatus(status: StatusCode) {
        span.setStatus(status)
    }

}
