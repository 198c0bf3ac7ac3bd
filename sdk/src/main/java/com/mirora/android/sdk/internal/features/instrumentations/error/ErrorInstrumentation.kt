/*
 * Turns throwables into error spans and, while monitoring, replaces the process-wide default
 * uncaught-exception handler. monitor saves the current default and installs a handler that
 * reports the crash, waits for SDKManager.flush, then passes the crash to the saved handler. close
 * puts the saved handler back only if this one is still the default. reportError skips errors
 * whose message matches an ignoreErrors entry. Otherwise it fills a span with type, message, crash
 * flag, JSON stack frames and custom data, registers the error with SnapshotManager and ends the
 * span.
 */
package com.mirora.android.sdk.internal.features.instrumentations.error

import com.mirora.android.sdk.customspans.MiroraIgnoredInstrument
import com.mirora.android.sdk.internal.constants.Constants.ErrorSpanAttributes
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IMonitorInstrumentation
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.internal.infrastructure.serialization.jsonSerializer
import com.mirora.android.sdk.internal.infrastructure.serialization.toJsonElement
import com.mirora.android.sdk.internal.infrastructure.threaddump.MiroraAndroidStackFrame
import com.mirora.android.sdk.internal.infrastructure.threaddump.MiroraStackFrame
import com.mirora.android.sdk.internal.manager.SDKManager
import com.mirora.android.sdk.internal.model.MiroraEventType
import com.mirora.android.sdk.internal.snapshot.SnapshotManager
import com.mirora.android.sdk.model.MiroraLogSeverity
import io.opentelemetry.api.trace.Span
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Sends errors, and crashes: while monitoring it is the default uncaught-exception handler, which
 * sends the crash, flushes, then hands the exception to the handler that was there before.
 */
internal class ErrorInstrumentation(deps: IInstrumentation) : IMonitorInstrumentation, IInstrumentation by deps {
    /**
     * Default handler captured when monitor ran: crashes are forwarded to it, and close reinstates
     * it.
     */
    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Kept so close can compare by identity and restore previousHandler only while this handler is
     * still the default.
     */
    private var handler: Thread.UncaughtExceptionHandler? = null

    override fun monitor() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        handler = Thread.UncaughtExceptionHandler { thread, throwable ->
            runCatching {
                reportError(MiroraErrorDecorator(throwable, isCrash = true))
                // The latch turns the callback-based flush into a blocking wait, so the crashing
                // thread waits until the flush callback fires or the timeout passes before moving
                // on.
                val flushed = CountDownLatch(1)
                SDKManager.flush { flushed.countDown() }
                flushed.await(CRASH_FLUSH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            }.onFailure { LogcatLogger.error("failed to report crash", it) }
            // Runs after runCatching whatever happened in it, so the previous handler sees the
            // crash even when reporting or flushing throws.
            previousHandler?.uncaughtException(thread, throwable)
        }.also { Thread.setDefaultUncaughtExceptionHandler(it) }
    }

    override fun close() {
        // Another handler installed after ours stays.
        if (Thread.getDefaultUncaughtExceptionHandler() === handler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
        handler = null
    }

    fun reportError(decorator: MiroraErrorDecorator) {
        val throwable = decorator.throwable
        val message = throwable.message.orEmpty()
        // A single matching pattern suppresses the error completely, so no span is started and
        // SnapshotManager is not notified.
        if (configurationsManager.miroraOptions.ignoreErrors.any { message.matchesPattern(it) }) return

        val span = spanFactory.startSpan(
            tracer,
            throwable.javaClass.simpleName,
            MiroraEventType.Error,
            MiroraLogSeverity.Error,
            decorator.labels,
            MiroraIgnoredInstrument.ERRORS,
        )
        span.setAttribute(ErrorSpanAttributes.ERROR_TYPE, throwable.javaClass.name)
        span.setAttribute(ErrorSpanAttributes.ERROR_MESSAGE, message)
        span.setAttribute(ErrorSpanAttributes.IS_CRASH, decorator.isCrash)
        span.setAttribute(ErrorSpanAttributes.STACK_TRACE_TYPE, "android")
        span.setAttribute(
            ErrorSpanAttributes.ERROR_STACK,
            jsonSerializer.encodeToString(
                ListSerializer(PolymorphicSerializer(MiroraStackFrame::class)),
                throwable.stackTrace.map { MiroraAndroidStackFrame.from(it) },
            ),
        )
        @Suppress("UNCHECKED_CAST")
        decorator.data?.let {
            // Null values are dropped first, which keeps the unchecked cast to a non-null map
            // sound. If JSON conversion fails, the attribute is left unset and a warning is
            // logged.
            span.setSerializedAttribute(ErrorSpanAttributes.CUSTOM_ATTRIBUTES, it.filterValues { v -> v != null } as Map<String, Any>, "error data")
        }
        SnapshotManager.registerError()
        span.end()
    }

    /**
     * Each pattern is first used as a regex searched anywhere in the message. If it is not a valid
     * regex, Regex throws and a plain substring check decides instead: "timeout(" fails to
     * compile, so it matches messages containing that literal text.
     */
    private fun String.matchesPattern(pattern: String): Boolean =
        runCatching { Regex(pattern).containsMatchIn(this) }.getOrDefault(contains(pattern))

    private companion object {
        // Upper bound, in seconds, on how long a crash blocks waiting for the flush before the
        // previous handler runs.
        const val CRASH_FLUSH_TIMEOUT_SECONDS = 5L
    }
}

/**
 * Sets a span attribute whose value is the JSON serialisation of [value], warning and skipping
 * it if it isn't serialisable.
 */
internal fun Span.setSerializedAttribute(key: String, value: Map<String, Any>, label: String) {
    // Only the JSON conversion is guarded; on failure the attribute is left unset and a warning is
    // logged instead of throwing.
    runCatching { value.toJsonElement() }
        .onSuccess { setAttribute(key, it.toString()) }
        .onFailure { LogcatLogger.warn("$label not serializable, skipping: ${it.message}") }
}
