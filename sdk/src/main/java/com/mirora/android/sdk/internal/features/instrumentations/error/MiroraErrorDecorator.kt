package com.mirora.android.sdk.internal.features.instrumentations.error

/**
 * An error to report, with whether it crashed the app and the data and labels sent with it.
 */
data class MiroraErrorDecorator(
    val throwable: Throwable,
    val isCrash: Boolean,
    val data: Map<String, Any?>? = null,
    val labels: Map<String, Any?>? = null,
)
