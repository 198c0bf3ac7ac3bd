package com.mirora.android.sdk.internal.utils

import com.mirora.android.sdk.model.NetworkCaptureRule
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

object NetworkCaptureUtils {
    private const val MAX_PAYLOAD_CHARACTERS = 1024

    /**
     * Rules are tried in list order and the first match wins. A rule with no pattern matches only
     * its exact url.
     */
    fun resolveNetworkCaptureRule(url: String, rules: List<NetworkCaptureRule>): NetworkCaptureRule? =
        rules.find { rule ->
            rule.url == url || rule.urlPattern?.containsMatchIn(url) == true
        }

    fun filterHeaders(headers: Map<String, String>, allowlist: List<String>): Map<String, String> {
        val result = mutableMapOf<String, String>()

        headers.forEach { (key, value) ->
            val configKey = allowlist.firstOrNull { it.lowercase() == key.lowercase() }
            if (configKey != null) {
                result[configKey] = value
            }
        }

        return result
    }

    /**
     * Captures the body payload from an OkHttp request and returns both the payload
     * and a reconstructed [Request] with the body restored.
     *
     * Only the text-based content types are captured.
     * Reading a [RequestBody] writes it out, so the bytes are buffered and a new
     * [Request] is built from them to be sent in place of the original.
     *
     * @param request The original OkHttp request to capture the body from.
     * @param contentType The content-type header value, used to determine if the body should be captured.
     * @return A pair of (captured payload string, reconstructed request). The payload string is null for non-text types
     * or payloads longer than the limit.
     */
    fun bufferAndCaptureBody(request: Request, contentType: String?): Pair<String?, Request> {
        val body = request.body ?: return null to request

        // This is checked before the body is written out, so non-text bodies are never read.
        if (!isTextBasedContentType(contentType)) {
            return null to request
        }

        val buffer = Buffer()
        body.writeTo(buffer)
        val bodyBytes = buffer.readByteArray()
        val bodyString = bodyBytes.toString(Charsets.UTF_8)
        // Reusing the original media type keeps the rebuilt body's Content-Type unchanged.
        val newBody = bodyBytes.toRequestBody(body.contentType())
        val newRequest = request.newBuilder()
            .method(request.method, newBody)
            .build()
        // The rebuilt request is returned even when the payload is dropped, because the original
        // body has already been written out. The limit counts UTF-16 chars, not bytes.
        return (if (bodyString.length <= MAX_PAYLOAD_CHARACTERS) bodyString else null) to newRequest
    }

    /**
     * Stringify an OkHttp request body without modifying the request.
     *
     * Only the text-based content types are captured.
     *
     * @param request The OkHttp request to capture the body from.
     * @param contentType The content-type header value used to determine if the body should be captured.
     * @return The stringified body or null if it is not a text-based content type or if it is too long.
     */
    fun stringifyRequestBody(request: Request, contentType: String?): String? {
        val body = request.body ?: return null

        if (!isTextBasedContentType(contentType)) {
            return null
        }

        val buffer = Buffer()
        body.writeTo(buffer)
        val bodyString = buffer.readUtf8()
        return if (bodyString.length <= MAX_PAYLOAD_CHARACTERS) bodyString else null
    }

    /**
     * Stringify an OkHttp response body (text-based content types only).
     *
     * [Response.body] is a one-shot stream. A bounded copy is buffered via [Response.peekBody]
     * so the consumer can still read the full body.
     */
    fun stringifyResponseBody(response: Response, contentType: String?): String? {
        if (!isTextBasedContentType(contentType)) {
            return null
        }
        // UTF-8 needs at most 3 bytes per UTF-16 char, so any body of up to 1024 chars fits in
        // 4096 bytes. A body cut off at 4096 bytes decodes to more than 1024 chars and is dropped
        // instead of being returned partly.
        val maxBytes = 4096L
        val bodyString = response.peekBody(maxBytes).string()
        return if (bodyString.length <= MAX_PAYLOAD_CHARACTERS) bodyString else null
    }

    /**
     * This is a case-sensitive substring test. "application/json; charset=utf-8" passes, and null
     * gives false.
     */
    internal fun isTextBasedContentType(contentType: String?): Boolean = contentType?.let {
        it.contains("json") || it.contains("text/") || it.contains("javascript") || it.contains("xml")
    } == true
}
