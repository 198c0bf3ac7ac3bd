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
    /**
     * Nullable, so callers must handle the case where no session configurations manager is
     * present.
     */
    val sessionManager: ISessionConfigurationsManager?

    /**
     * Scope exposed for work that should share the manager's coroutine lifetime.
     */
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

    /**
     * Let you set and get the user context.
     */
    var userContext: UserContext

    /**
     * Values may be null here, while getLabels returns only non-null values.
     */
    fun setLabels(labels: Map<String, Any?>)

    fun getLabels(): Map<String, Any>

    /**
     *  Let you set custom view name for next traces
     */
    fun setViewContext(viewName: String)

    /**
     * Let you getting current session id.
     */
    val sessionId: String

    /**
     * Let you starting new session, sessionId
     */
    fun createNewSession()

    /**
     *  Let you report custom error.
     *  @param throwable errors
     */
    fun reportError(
        throwable: Throwable,
        data: Map<String, Any?>? = null,
        labels: Map<String, Any?>? = null,
    )

    /**
     *  report a decorated custom error
     */
    fun reportError(errorDecorator: MiroraErrorDecorator)

    /**
     * onComplete is optional and is called once pending telemetry has been flushed.
     */
    fun flush(onComplete: (() -> Unit)? = null)

    /**
     * Log using specific severity level
     */
    fun log(
        severity: MiroraLogSeverity,
        message: String,
        data: Map<String, Any?>? = null,
        labels: Map<String, Any?>? = null,
    )

    /**
     * Let you send custom measurement.
     * @param name custom name
     * @param value custom value
     */
    fun sendCustomMeasurement(name: String, value: Long)

    /**
     * Measurements are matched by name, so endTimeMeasure must pass the same name used here.
     */
    fun startTimeMeasure(
        name: String,
        labels: Map<String, Any?>?,
    )

    /**
     * Let you end a time measurement.
     * @param name custom name
     */
    fun endTimeMeasure(name: String)

    /**
     * Let you report a network request
     */
    fun reportNetworkRequest(details: NetworkRequestDetails)

    /**
     * Let you report a user interaction
     */
    fun reportUserInteraction(details: UserInteractionDetails)

    /**
     * Let you set the application name and version
     */
    fun setApplicationContext(appName: String, appVersion: String)

    /**
     * Each map is one span produced by a hybrid framework layer; it is decoded before export.
     */
    fun sendCxSpanData(data: List<Map<String, Any?>>)

    fun getTracerForCustomSpans(): Tracer

    /**
     * Part of the public contract next to initialize; declared without a completion callback,
     * unlike flush.
     */
    fun shutdown()
}
