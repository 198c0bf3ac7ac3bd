/*
 * Represents the active global root span. It exposes the span's ids, runs code with the span
 * current, and creates child spans that carry the same type, severity, timestamp, session and
 * label attributes as the root. Ending goes through the registry, which closes the scope opened at
 * registration and ends the underlying span.
 */
package com.mirora.android.sdk.customspans

import com.mirora.android.sdk.internal.constants.Constants.SpanAttributes
import com.mirora.android.sdk.internal.extensions.stampSessionState
import com.mirora.android.sdk.internal.infrastructure.serialization.toJsonElement
import com.mirora.android.sdk.internal.manager.SDKManager
import com.mirora.android.sdk.internal.model.MiroraEventType
import com.mirora.android.sdk.model.MiroraLogSeverity
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context

/**
 * A global root span that does not inherit the current trace context.
 *
 * Only one global span can be active at a time (enforced by MiroraCustomGlobalSpanRegistry).
 *
 */
class MiroraGlobalSpan internal constructor(
    internal val span: Span,
    private val tracer: Tracer,
    private val sdkLabels: Map<String, Any>,
    private val globalLabels: Map<String, Any>?,
) {
    val traceId: String get() = span.spanContext.traceId
    val spanId: String get() = span.spanContext.spanId

    /**
     * Runs [block] with this global span as the current context.
     */
    fun <R> withContext(block: () -> R): R = span.makeCurrent().use { block() }

    /**
     * Starts a child span under this global span's context.
     */
    fun startCustomSpan(name: String, labels: Map<String, Any>? = null): MiroraCustomSpan {
        // The parent is built from Context.root() plus this span, not from the current context. So
        // a child always joins this global span's trace, whatever span is current on the calling
        // thread.
        val childSpan = tracer.spanBuilder(name)
            .setParent(Context.root().with(span))
            .startSpan()
        childSpan.setAttribute(SpanAttributes.EVENT_CONTEXT_TYPE, MiroraEventType.CustomSpan.value)
        childSpan.setAttribute(SpanAttributes.SEVERITY, MiroraLogSeverity.Info.level)
        childSpan.setAttribute(SpanAttributes.TIMESTAMP, System.currentTimeMillis().toString())

        val sessionManager = SDKManager.sessionManager
        if (sessionManager != null) {
            childSpan.stampSessionState(sessionManager.sessionState())
        }

        // Three layers are merged, with later ones winning: SDK labels, then the global span's
        // labels, then this child's. For example, SDK {env=a}, global {env=b, u=1} and child {u=2}
        // give {env=b, u=2}.
        val mergedLabels = mergeCustomSpanLabels(sdkLabels, globalLabels, labels)
        if (mergedLabels.isNotEmpty()) {
            val jsonElement = mergedLabels.toJsonElement()
            childSpan.setAttribute(SpanAttributes.CUSTOM_LABELS, jsonElement.toString())
        }
        return MiroraCustomSpan(childSpan)
    }

    /**
     * Ends the root span and notifies the registry to stop ignoring instruments.
     */
    fun endSpan() {
        // If this span is no longer the registered one, for example after teardown, this call does
        // nothing.
        MiroraCustomGlobalSpanRegistry.endGlobalSpan(this)
    }
}
