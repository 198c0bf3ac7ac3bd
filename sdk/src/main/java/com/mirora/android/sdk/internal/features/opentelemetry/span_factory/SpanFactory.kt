/*
 * Starts the spans that instrumentations record, such as MobileVitalsInstrumentation's, and stamps
 * them with the attributes that MiroraSpanExporter reads back into log entries. startSpan first
 * picks the parent from the global custom span registry and starts the span. It then sets the
 * event type, severity and time, and the session and view state from the configurations manager.
 * After that come merged labels, user fields, device and OS from Build, the recording flag, and
 * app name, version and environment from the options. The options are read once per call, so every
 * attribute of one span comes from the same snapshot.
 */
package com.mirora.android.sdk.internal.features.opentelemetry.span_factory

import android.os.Build
import com.mirora.android.sdk.customspans.MiroraCustomGlobalSpanRegistry
import com.mirora.android.sdk.customspans.MiroraIgnoredInstrument
import com.mirora.android.sdk.customspans.mergeCustomSpanLabels
import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.constants.Constants.CxRumAttributes
import com.mirora.android.sdk.internal.extensions.stampSessionState
import com.mirora.android.sdk.internal.infrastructure.clock.IClock
import com.mirora.android.sdk.internal.infrastructure.serialization.jsonSerializer
import com.mirora.android.sdk.internal.infrastructure.serialization.toJsonElement
import com.mirora.android.sdk.internal.model.MiroraEventType
import com.mirora.android.sdk.internal.session.configuration.ISessionConfigurationsManager
import com.mirora.android.sdk.model.MiroraLogSeverity
import com.mirora.android.sdk.model.ViewContext
import com.mirora.android.sdk.session_replay.internal.SessionReplayInternal
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context

/**
 * Starts the spans of every instrumentation, stamped with what each event carries: its type,
 * severity and time, the session, the current view, the user, the app and the labels.
 */
internal class SpanFactory(
    private val configurationsManager: ISessionConfigurationsManager,
    private val clock: IClock,
) {
    /**
     * While a global custom span is active, a span of an [instrument] that the global span does
     * not ignore becomes its child; every other span starts a trace of its own.
     */
    fun startSpan(
        tracer: Tracer,
        name: String,
        type: MiroraEventType,
        severity: MiroraLogSeverity = MiroraLogSeverity.Info,
        labels: Map<String, Any?>? = null,
        instrument: MiroraIgnoredInstrument? = null,
    ): Span {
        val builder = tracer.spanBuilder(name)
        val globalSpan = MiroraCustomGlobalSpanRegistry.activeGlobalSpanForParenting()
        // All three must hold: an instrument is given, a global span is active, and the registry
        // does not say to break inheritance for that instrument.
        if (instrument != null && globalSpan != null &&
            !MiroraCustomGlobalSpanRegistry.shouldBreakTraceInheritance(instrument)
        ) {
            // The parent is the global span itself, built on the root context, so whatever span is
            // current on this thread plays no part.
            builder.setParent(Context.root().with(globalSpan.span))
        } else {
            // An explicit no-parent starts a new trace even if a span is current in the calling
            // context.
            builder.setNoParent()
        }
        val span = builder.startSpan()
        val options = configurationsManager.miroraOptions
        span.setAttribute(Constants.SpanAttributes.EVENT_CONTEXT_TYPE, type.value)
        span.setAttribute(Constants.SpanAttributes.SEVERITY, severity.level)
        // Written as a string of milliseconds; the exporter reads it with toLongOrNull and falls
        // back to the span start time.
        span.setAttribute(Constants.SpanAttributes.TIMESTAMP, clock.currentTimeMillis.toString())
        span.stampSessionState(configurationsManager.sessionState())

        val (viewContext, viewNumber) = configurationsManager.currentViewState()
        span.setAttribute(
            Constants.SpanAttributes.CURRENT_VIEW_CONTEXT,
            jsonSerializer.encodeToString(ViewContext.serializer(), viewContext),
        )
        // Set only when the view state has a number.
        viewNumber?.let { span.setAttribute(Constants.SpanAttributes.VIEW_NUMBER, it.toLong()) }

        @Suppress("UNCHECKED_CAST")
        val merged = mergeCustomSpanLabels(options.labels, labels?.filterValues { it != null } as Map<String, Any>?)
        if (merged.isNotEmpty()) {
            span.setAttribute(Constants.SpanAttributes.CUSTOM_LABELS, merged.toJsonElement().toString())
        }

        val user = configurationsManager.userContext
        span.setAttribute(CxRumAttributes.SessionContext.USER_ID, user.userId)
        span.setAttribute(CxRumAttributes.SessionContext.USER_NAME, user.userName)
        span.setAttribute(CxRumAttributes.SessionContext.USER_EMAIL, user.userEmail)
        // A null release is written as an empty string.
        span.setAttribute(CxRumAttributes.SessionContext.OS_VERSION, Build.VERSION.RELEASE ?: "")
        // For example, manufacturer "Acme" and model "X1" give "Acme X1".
        span.setAttribute(CxRumAttributes.SessionContext.DEVICE, "${Build.MANUFACTURER} ${Build.MODEL}")
        span.setAttribute(CxRumAttributes.SessionContext.HAS_RECORDING, SessionReplayInternal.hasRecording())
        span.setAttribute(CxRumAttributes.VersionMetadata.APP_NAME, options.applicationName)
        span.setAttribute(CxRumAttributes.VersionMetadata.APP_VERSION, options.version)
        span.setAttribute(CxRumAttributes.ENVIRONMENT, options.environment)
        return span
    }
}
