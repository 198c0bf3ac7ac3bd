/*
 * Defines the tracing contract: a span exporter, a tracer provider feeding it, a flush returning
 * an asynchronous result code, and shutdown.
 */
package com.mirora.android.sdk.internal.features.opentelemetry

import com.mirora.android.sdk.internal.features.opentelemetry.exporters.MiroraSpanExporter
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.SdkTracerProvider

internal interface IOpenTelemetry {
    val spanExporter: MiroraSpanExporter
    val tracerProvider: SdkTracerProvider
    fun forceFlush(): CompletableResultCode
    fun shutdown()
}
