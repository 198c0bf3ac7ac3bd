package com.mirora.android.sdk.internal.manager

import android.app.Application
import com.mirora.android.sdk.internal.features.instrumentations.error.MiroraErrorDecorator
import com.mirora.android.sdk.internal.features.instrumentations.network.NetworkRequestDetails
import com.mirora.android.sdk.internal.session.configuration.ISessionConfigurationsManager
import com.mirora.android.sdk.model.MiroraLogSeverity
import com.mirora.android.sdk.model.MiroraOptions
import com.mirora.android.sdk.model.Framework
import com.mirora.android.sdk.model.UserContext
import com.mirora.android.sdk.model.UserInteractionDetails
import io.opentelemetry.api.trace.Tracer
import kotlinx.coroutines.CoroutineScope

internal interface ISDKManager {
    val sessionManager: ISessionConfigurationsManager?
    val managerScope: CoroutineScope

    /**
     * initialSampledIn defaults to true, so a session starts sampled in unless the caller says
     * otherwise.
     */
    fun initialize(
        application: Application,
        options: MiroraOptions,
        framework: Framework,
        initialSampledIn: Boolean = true,
    )

    var userContext: UserContext

    /**
     * Values may be null here, while getLabels returns only non-null values.
     */
    fun setLabels(labels: Map<String, Any?>)

    fun getLabels(): Map<String, Any>

    fun setViewContext(viewName: String)

    val sessionId: String

    fun createNewSession()

    fun reportError(
        throwable: Throwable,
        data: Map<String, Any?>? = null,
        labels: Map<String, Any?>? = null,
    )

    fun reportError(errorDecorator: MiroraErrorDecorator)

    /**
     * onComplete is optional and is called once pending telemetry has been flushed.
     */
    fun flush(onComplete: (() -> Unit)? = null)

    fun log(
        severity: MiroraLogSeverity,
        message: String,
        data: Map<String, Any?>? = null,
        labels: Map<String, Any?>? = null,
    )

    fun sendCustomMeasurement(name: String, value: Long)

    /**
     * Measurements are matched by name, so endTimeMeasure must pass the same name used here.
     */
    fun startTimeMeasure(
        name: String,
        labels: Map<String, Any?>?,
    )

    fun endTimeMeasure(name: String)

    fun reportNetworkRequest(details: NetworkRequestDetails)

    fun reportUserInteraction(details: UserInteractionDetails)

    fun setApplicationContext(appName: String, appVersion: String)

    /**
     * Each map is one span produced by a hybrid framework layer; it is decoded before export.
     */
    fun sendCxSpanData(data: List<Map<String, Any?>>)

    fun getTracerForCustomSpans(): Tracer
    fun shutdown()
}
