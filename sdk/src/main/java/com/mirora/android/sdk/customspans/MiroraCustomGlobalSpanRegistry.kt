/*
 * Keeps one global span for the whole process, together with the OpenTelemetry scope that made it
 * current and the set of instruments that must not inherit it. Registering, ending and teardown
 * all run under one lock, so checking for an existing span and setting the fields happen as one
 * step. The fields are also volatile, so readers that skip the lock still see the latest values.
 */
package com.mirora.android.sdk.customspans

import io.opentelemetry.context.Scope
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object MiroraCustomGlobalSpanRegistry {

    private val lock = ReentrantLock()

    @Volatile private var activeScope: Scope? = null
    @Volatile private var activeGlobalSpan: MiroraGlobalSpan? = null
    @Volatile private var ignoredInstruments: Set<MiroraIgnoredInstrument> = emptySet()

    fun hasActiveGlobalSpan(): Boolean = activeGlobalSpan != null

    fun registerGlobalSpan(
        span: MiroraGlobalSpan,
        ignored: Set<MiroraIgnoredInstrument>,
    ): Boolean = lock.withLock {
        // A second registration is refused with false, and the span already registered stays
        // current.
        if (activeGlobalSpan != null) return false
        activeScope = span.span.makeCurrent()
        activeGlobalSpan = span
        ignoredInstruments = ignored
        true
    }

    fun endGlobalSpan(span: MiroraGlobalSpan) = lock.withLock {
        // Only the span that is currently registered is ended here; if any other span is passed
        // in, the call does nothing and that span is not ended.
        if (activeGlobalSpan == span) {
            activeScope?.close()
            span.span.end()
            activeScope = null
            activeGlobalSpan = null
            ignoredInstruments = emptySet()
        }
    }

    /**
     * Returns the current span state for new span parenting, or null when no global span is active.
     */
    fun activeSpanStateForParenting(): ActiveSpanState? = lock.withLock {
        activeGlobalSpan?.let { ActiveSpanState(it, ignoredInstruments) }
    }

    /**
     * Reads without taking the lock, so it may run while a registration or an end is in progress.
     */
    fun activeGlobalSpanForParenting(): MiroraGlobalSpan? = activeGlobalSpan

    fun shouldBreakTraceInheritance(instrument: MiroraIgnoredInstrument): Boolean =
        lock.withLock { ignoredInstruments.contains(instrument) }

    fun teardown() = lock.withLock {
        activeScope?.close()
        activeGlobalSpan?.span?.end()
        activeScope = null
        activeGlobalSpan = null
        ignoredInstruments = emptySet()
    }
}
