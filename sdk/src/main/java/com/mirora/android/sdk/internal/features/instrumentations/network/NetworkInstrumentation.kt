/*
 * Reports network requests as spans of NetworkRequest type, tagged with the NETWORK_REQUESTS
 * instrument. startRequestSpan and endRequestSpan can be called separately around a call. dispatch
 * serves reports that arrive complete: it checks the url against the ignore list, then starts and
 * ends the span together.
 */
package com.mirora.android.sdk.internal.features.instrumentations.network

import com.mirora.android.sdk.customspans.MiroraIgnoredInstrument
import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.constants.Constants.HttpSpanAttributes
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IEventInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IInstrumentation
import com.mirora.android.sdk.internal.infrastructure.serialization.toJsonElement
import com.mirora.android.sdk.internal.model.MiroraEventType
import com.mirora.android.sdk.model.MiroraLogSeverity
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode

/**
 * Sends one network event per request. The OkHttp interceptors start the span before the call,
 * so that its ids can travel in the traceparent header, and end it with the call's details.
 */
internal class NetworkInstrumentation(deps: IInstrumentation) :
    IEventInstrumentation<NetworkRequestDetails>, IInstrumentation by deps {

    override suspend fun dispatch(eventInput: NetworkRequestDetails) {
        // An ignored url produces no span at all.
        if (isIgnored(eventInput.url)) return
        // Start and end happen together here, so the span's own timing is the dispatch moment. The
        // request's duration travels only as an attribute.
        endRequestSpan(startRequestSpan(eventInput.method), eventInput)
    }

    /**
     * True for a url that matches one of the options' ignoreUrls, as a pattern or as text.
     */
    fun isIgnored(url: String): Boolean = configurationsManager.miroraOptions.ignoreUrls.any {
        // An exact match is tried first, then the entry as a regex that may match any part of the
        // url. For example, the entry analytics ignores a url that contains /analytics/v1. An
        // entry that is not a valid regex throws in Regex and counts as no match, unless it equals
        // the url exactly.
        url == it || runCatching { Regex(it).containsMatchIn(url) }.getOrDefault(false)
    }

    fun startRequestSpan(method: String): Span =
        spanFactory.startSpan(tracer, method, MiroraEventType.NetworkRequest, instrument = MiroraIgnoredInstrument.NETWORK_REQUESTS)

    fun endRequestSpan(span: Span, details: NetworkRequestDetails) {
        // A request counts as failed when it carries an error message or has a status of 400 or
        // more. For example, 404 sets Error severity and ERROR status, 302 stays Info, and a
        // failed connection with status 0 fails through its errorMessage.
        val failed = details.errorMessage != null || details.statusCode >= 400
        span.setAttribute(
            Constants.SpanAttributes.SEVERITY,
            (if (failed) MiroraLogSeverity.Error else MiroraLogSeverity.Info).level,
        )
        span.setAttribute(HttpSpanAttributes.METHOD, details.method)
        span.setAttribute(HttpSpanAttributes.URL, details.url)
        span.setAttribute(HttpSpanAttributes.HOST, details.host)
        span.setAttribute(HttpSpanAttributes.SCHEMA, details.schema)
        span.setAttribute(HttpSpanAttributes.FRAGMENTS, details.fragments)
        span.setAttribute(HttpSpanAttributes.STATUS_CODE, details.statusCode.toLong())
        span.setAttribute(HttpSpanAttributes.DURATION, details.duration)
        span.setAttribute(HttpSpanAttributes.RESPONSE_CONTENT_LENGTH, details.responseContentLength)
        // The optional fields set attributes only when present. The two header maps are serialized
        // to JSON object text.
        details.errorMessage?.let { span.setAttribute(HttpSpanAttributes.NETWORK_ERROR_MESSAGE, it) }
        details.requestHeaders?.let { span.setAttribute(HttpSpanAttributes.NETWORK_REQUEST_HEADERS, it.toJsonElement().toString()) }
        details.responseHeaders?.let { span.setAttribute(HttpSpanAttributes.NETWORK_RESPONSE_HEADERS, it.toJsonElement().toString()) }
        details.requestPayload?.let { span.setAttribute(HttpSpanAttributes.NETWORK_REQUEST_PAYLOAD, it) }
        details.responsePayload?.let { span.setAttribute(HttpSpanAttributes.NETWORK_RESPONSE_PAYLOAD, it) }
        if (failed) span.setStatus(StatusCode.ERROR)
        span.end()
    }
}
