package com.mirora.android.sdk.internal.features.instrumentations.network

/**
 * One network request: what an OkHttp call or a hybrid layer reports. A request that failed
 * carries its [errorMessage] and status code 0.
 */
data class NetworkRequestDetails(
    val method: String,
    val statusCode: Int,
    val url: String,
    val host: String = "",
    val schema: String = "",
    val fragments: String = "",
    val duration: Long = 0,
    val responseContentLength: Long = 0,
    val errorMessage: String? = null,
    val requestHeaders: Map<String, String>? = null,
    val responseHeaders: Map<String, String>? = null,
    val requestPayload: String? = null,
    val responsePayload: String? = null,
)
