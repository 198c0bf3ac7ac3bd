/*
 * Reports each OkHttp call as a network event: it times the call, captures the headers and text
 * payloads that the first matching NetworkCaptureRule allows, and, when traceParentInHeader is
 * enabled, sends the event's span as a W3C traceparent header.
 */
package com.mirora.android.sdk.networking

import com.mirora.android.sdk.internal.constants.Constants
import com.mirora.android.sdk.internal.features.instrumentations.InstrumentationManager
import com.mirora.android.sdk.internal.features.instrumentations.network.NetworkInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.network.NetworkRequestDetails
import com.mirora.android.sdk.internal.model.InstrumentationKey
import com.mirora.android.sdk.internal.utils.NetworkCaptureUtils
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * autoAttached only adds the AUTO_ATTACHED span attribute; apps use the public no-argument
 * constructor, which passes false.
 */
open class MiroraOkHttpInterceptor internal constructor(private val autoAttached: Boolean) : Interceptor {
    constructor() : this(false)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        val instrumentation = InstrumentationManager.getInstrumentation<NetworkInstrumentation>(InstrumentationKey.Network)
        // Without the network instrumentation, or for an ignored URL, the request passes through
        // untouched and no span is started.
        if (instrumentation == null || instrumentation.isIgnored(url)) return chain.proceed(request)

        val options = instrumentation.configurationsManager.miroraOptions
        val rule = NetworkCaptureUtils.resolveNetworkCaptureRule(url, options.networkCaptureConfig)
        var outgoing = request
        var requestPayload: String? = null
        // bufferAndCaptureBody returns the payload text together with a rebuilt request, and the
        // rebuilt request is the one sent onward.
        if (rule?.collectReqPayload == true) {
            val (payload, rebuilt) = NetworkCaptureUtils.bufferAndCaptureBody(request, request.body?.contentType()?.toString())
            requestPayload = payload
            outgoing = rebuilt
        }

        val span = instrumentation.startRequestSpan(request.method)
        if (autoAttached) span.setAttribute(Constants.SpanAttributes.AUTO_ATTACHED, true)
        // The value is version 00, trace id, span id and flags 01 (sampled), so the downstream
        // service can join this span's trace.
        if (options.traceParentInHeader.enabled) {
            val context = span.spanContext
            outgoing = outgoing.newBuilder().header("traceparent", "00-${context.traceId}-${context.spanId}-01").build()
        }

        // Status stays 0 unless a response arrives. Request headers are read from the outgoing
        // request, so an added traceparent header can be captured if the rule lists it.
        val details = NetworkRequestDetails(
            method = request.method,
            statusCode = 0,
            url = url,
            host = request.url.host,
            schema = request.url.scheme,
            fragments = request.url.encodedPath,
            requestHeaders = rule?.reqHeaders?.let { NetworkCaptureUtils.filterHeaders(outgoing.headers.toMap(), it) },
            requestPayload = requestPayload,
        )
        val startedAt = System.nanoTime()
        // On an IOException the span still ends, with the elapsed time and the message or else the
        // exception's class name, and the exception is rethrown to the caller.
        val response = try {
            chain.proceed(outgoing)
        } catch (e: IOException) {
            instrumentation.endRequestSpan(span, details.copy(duration = elapsedMs(startedAt), errorMessage = e.message ?: e.javaClass.name))
            throw e
        }
        // A negative content length, which OkHttp uses for unknown, is recorded as 0. The response
        // payload is read only when the rule asks for it.
        val contentType = response.body?.contentType()?.toString()
        instrumentation.endRequestSpan(
            span,
            details.copy(
                statusCode = response.code,
                duration = elapsedMs(startedAt),
                responseContentLength = response.body?.contentLength()?.takeIf { it >= 0 } ?: 0,
                responseHeaders = rule?.resHeaders?.let { NetworkCaptureUtils.filterHeaders(response.headers.toMap(), it) },
                responsePayload = if (rule?.collectResPayload == true) NetworkCaptureUtils.stringifyResponseBody(response, contentType) else null,
            ),
        )
        return response
    }

    /**
     * Converts nanoseconds to whole milliseconds by truncating: 2,999,999 ns gives 2 ms.
     */
    private fun elapsedMs(startedAt: Long) = (System.nanoTime() - startedAt) / 1_000_000
}
