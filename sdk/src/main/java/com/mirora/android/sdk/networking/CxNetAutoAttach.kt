/*
 * Adds request interception to an OkHttp client builder at most once, and returns the same builder
 * so the call can be chained.
 */
package com.mirora.android.sdk.networking

import okhttp3.OkHttpClient

/**
 * Auto-attach for OkHttp clients.
 * Adds an [AutoAttachInterceptor] unless an [AutoAttachInterceptor] or
 * [MiroraOkHttpInterceptor] is already registered on the builder.
 */
object CxNetAutoAttach {
    @JvmStatic
    fun attach(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // Only application interceptors are inspected, so an instance added through
        // addNetworkInterceptor would not stop a second one from being added here.
        val already = builder.interceptors().any { it is AutoAttachInterceptor || it is MiroraOkHttpInterceptor }
        return if (already) builder else builder.addInterceptor(AutoAttachInterceptor())
    }
}
