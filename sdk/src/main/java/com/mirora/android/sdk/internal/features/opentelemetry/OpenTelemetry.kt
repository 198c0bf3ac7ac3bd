/*
 * Sets up tracing so spans from tracerProvider pass through a batch processor to the session-aware
 * spanExporter on a timer. forceFlush pushes pending spans early, and shutdown stops the provider
 * before the exporter.
 */
package com.mirora.android.sdk.internal.features.opentelemetry

import com.mirora.android.sdk.internal.features.opentelemetry.exporters.MiroraSpanExporter
import com.mirora.android.sdk.internal.session.ISessionManager
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class OpenTelemetry(
    sessionManager: ISessionManager,
    exporterDelay: Long = 2000,
    override val spanExporter: MiroraSpanExporter = MiroraSpanExporter(sessionManager)
) : IOpenTelemetry {

    private val spanProcessor: BatchSpanProcessor = BatchSpanProcessor
        .builder(spanExporter)
        .run {
            val kDuration = exporterDelay.toDuration(DurationUnit.MILLISECONDS)
            // Splits the millisecond delay into whole seconds plus leftover nanoseconds, so 2500
            // ms becomes 2 s and 500_000_000 ns.
            val javaDuration = Duration.ofSeconds(
                kDuration.inWholeSeconds,
                kDuration.inWholeNanoseconds % 1_000_000_000
            )
            setScheduleDelay(javaDuration)
        }
        .build()

    override val tracerProvider: SdkTracerProvider = SdkTracerProvider.builder()
        .addSpanProcessor(spanProcessor)
        .build()

    override fun forceFlush(): CompletableResultCode = tracerProvider.forceFlush()

    override fun shutdown() {
        // Waits at most five seconds for the provider and its batch processor to stop, then closes
        // the exporter even if that wait timed out.
        tracerProvider.shutdown().join(5, TimeUnit.SECONDS)
        spanExporter.shutdown()
    }
}
