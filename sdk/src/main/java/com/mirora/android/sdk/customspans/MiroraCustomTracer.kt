/*
 * Starts the single global span. It checks the registry, builds a span with no parent, and wraps
 * it together with the SDK labels and the caller's labels. It then registers the wrapper with the
 * ignored instruments and stamps the type, severity, timestamp, session state and merged labels
 * onto the span. Registration comes before the attributes are set, so a call that loses a
 * registration race returns null without stamping anything.
 */
package com.mirora.android.sdk.customspans

import com.mirora.android.sdk.internal.constants.Constants.SpanAttributes
import com.mirora.android.sdk.internal.extensions.stampSessionState
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.internal.infrastructure.serialization.toJsonElement
import com.mirora.android.sdk.internal.manager.SDKManager
import com.mirora.android.sdk.internal.model.MiroraEventType
import com.mirora.android.sdk.internal.session.ISessionManager
import com.mirora.android.sdk.model.MiroraLogSeverity
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.Tracer

/**
 * Custom trace implementation for user-defined tracing.
 *
 * @property ignoredInstruments Instruments whose spans will not become children of this global span.
 *   User spans ([MiroraGlobalSpan.startCustomSpan]) always inherit.
 */
class MiroraCustomTracer internal constructor(
    val ignoredInstruments: Set<MiroraIgnoredInstrument>,
    private val tracer: Tracer
) {

    /**
     * Starts a global span that does not inherit the current trace context.
     * Only one global span can be active at a time — while one is active, no new one is started.
     * The span is stamped with the session state and the merged custom labels.
     *
     * @param name Span name
     * @param labels Custom key-value pairs
     *
     * @return [MiroraGlobalSpan] if successful, null if a global span is already active
     */
    fun startGlobalSpan(name: String, labels: Map<String, Any>? = null): MiroraGlobalSpan? {
        // This check runs without the lock and only saves building a span when one already exists.
        // The locked registration below is what enforces a single global span, because another
        // thread may register in between.
        if (MiroraCustomGlobalSpanRegistry.hasActiveGlobalSpan()) {
            LogcatLogger.warn("startGlobalSpan: Global span already exists")
            return null
        }

        val sessionManager = SDKManager.sessionManager
        // When there is no session manager, the SDK labels default to empty and session stamping
        // is skipped later.
        val sdkLabels = sessionManager?.miroraOptions?.labels ?: emptyMap()

        // setNoParent makes this span start a new trace, even if another span is current on this
        // thread.
        val span = tracer.spanBuilder(name)
            .setNoParent()
            .startSpan()

        val miroraSpan = MiroraGlobalSpan(span, tracer, sdkLabels, labels)
        if (!MiroraCustomGlobalSpanRegistry.registerGlobalSpan(miroraSpan, ignoredInstruments)) {
            LogcatLogger.warn("startGlobalSpan: Global span already exists")
            return null
        }
        setGlobalSpanAttributes(span, labels, sessionManager, sdkLabels)

        return miroraSpan
    }

    private fun setGlobalSpanAttributes(
        span: Span,
        labels: Map<String, Any>?,
        sessionManager: ISessionManager?,
        sdkLabels: Map<String, Any>,
    ) {
        span.setAttribute(SpanAttributes.EVENT_CONTEXT_TYPE, MiroraEventType.CustomSpan.value)
        span.setAttribute(SpanAttributes.SEVERITY, MiroraLogSeverity.Info.level)
        // The timestamp is stored as a string of epoch milliseconds, the same format the child
        // spans use.
        span.setAttribute(SpanAttributes.TIMESTAMP, System.currentTimeMillis().toString())

        if (sessionManager != null) {
            span.stampSessionState(sessionManager.sessionState())
        }

        // On a key collision the caller's labels override the SDK labels. The result is stored as
        // a JSON string, and the attribute is left out when both maps are empty.
        val customSpanLabelsAttribute = mergeCustomSpanLabels(sdkLabels, labels)
        if (customSpanLabelsAttribute.isNotEmpty()) {
            val jsonElement = customSpanLabelsAttribute.toJsonElement()
            span.setAttribute(SpanAttributes.CUSTOM_LABELS, jsonElement.toString())
        }
    }
}
