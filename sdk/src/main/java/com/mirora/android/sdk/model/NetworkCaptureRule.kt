package com.mirora.android.sdk.model

/**
 * Says which headers and payloads are captured for the requests it matches, by exact [url] or by
 * [urlPattern]; header names are matched without regard to case.
 */
data class NetworkCaptureRule(
    val url: String? = null,
    val urlPattern: Regex? = null,
    val reqHeaders: List<String>? = null,
    val resHeaders: List<String>? = null,
    val collectReqPayload: Boolean = false,
    val collectResPayload: Boolean = false,
)
