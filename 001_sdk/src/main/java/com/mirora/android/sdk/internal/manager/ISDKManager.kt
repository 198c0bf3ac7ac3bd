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

public interface ISDKManager {

    /**
     * Scope exposed for work that should share the manager's coroutine lifetime.
     */
    public val managerScope: CoroutineScope

    /**
     * initialSampledIn defaults to true, so callers that omit it start with the session sampled
     * in.
     */
    public fun initialize(application: Application, options: MiroraOptions, framework: Framework, initialSampledIn: Boolean = true)

    /**
     * Let you set and get the user context.
     */
    public var userContext: UserContext

    /**
     *  Let you have labels as key/value pairs.
     */
    public var labels: Map<String, Any>

    /**
     *  Let you set custom view name for next traces
     */
    public fun setViewContext(viewName: String)

    /**
     * Let you getting current session id.
     */
    public fun getSessionId(): String

    /**
     * Let you starting new session, sessionId
     */
    public fun createNewSession()

    /**
     *  Let you report custom error.
     *  @param throwable errors
     */
    public fun reportError(throwable: Throwable)

    /**
     *  report a decorated custom error
     */
    public fun reportError(errorDecorator: MiroraErrorDecorator)

    /**
     * Let you flush all data.
     *  @param complete (optional), what to invoke once the flush has completed
     */
    public fun flush(complete: (() -> Unit)? = null)

    /**
     * Log using specific severity level
     */
    public fun log(severity: MiroraLogSeverity, message: String, data: Map<String, Any?>? = null, labels: Map<String, Any?>? = null)
    /**
     * Let you send custom measurement.
     * @param name custom name
     * @param value custom value
     */
    public fun sendCustomMeasurement(name: String, value: Long)

    /**
     * The startTimeMeasure() method starts a time measurement for a specified event or activity.
     * @param name custom name
     * @param labels custom labels
     */
    public fun startTimeMeasure(name: String, labels: Map<String, Any?>?)

    /**
     * Let you end a time measurement.
     * @param name custom name
     */
    public fun endTimeMeasure(name: String)

    /**
     * Let you report a network request
     */
    public fun reportNetworkRequest(details: NetworkRequestDetails)

    /**
     * Let you report a user interaction
     */
    public fun reportUserInteraction(details: UserInteractionDetails)

    /**
     * Each map is one cx_span entry from a hybrid SDK, given as raw key/value data rather than a
     * typed model.
     */
    public fun sendCxSpanData(data: List<Map<String, Any?>>)

    /**
     * Let you set the application name and version
     */
    public fun setApplicationContext(appName: String, appVersion: String)

    /**
     * Nullable, so callers must handle the case where no session configurations manager is
     * present.
     */
    public fun getSessionManager(): ISessionConfigurationsManager?

    public fun getTracerForCustomSpans(): Tracer

    /**
     * Part of the public contract next to initialize; declared without a completion callback,
     * unlike flush.
     */
    public fun shutdown()
}
