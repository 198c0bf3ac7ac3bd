/*
 * Defines the public contract of the RUM SDK: setup with an application and options, then session,
 * user, view and label context, logging, error and measurement reporting, network and
 * user-interaction reports, span and mobile-vitals data, and finally flush and shutdown.
 * Implementations decide how these calls depend on initialize; isInitialized exposes that state to
 * callers.
 */
package com.mirora.android.sdk.protocols

import android.app.Application
import android.content.Context
import com.mirora.android.sdk.customspans.MiroraCustomTracer
import com.mirora.android.sdk.customspans.MiroraIgnoredInstrument
import com.mirora.android.sdk.internal.features.instrumentations.error.MiroraErrorDecorator
import com.mirora.android.sdk.internal.features.instrumentations.network.NetworkRequestDetails
import com.mirora.android.sdk.model.MiroraLogSeverity
import com.mirora.android.sdk.model.MiroraOptions
import com.mirora.android.sdk.model.Framework
import com.mirora.android.sdk.model.HybridMetric
import com.mirora.android.sdk.model.UserContext
import com.mirora.android.sdk.model.UserInteractionDetails

interface IMiroraRum {
    /**
     * When framework is omitted, it defaults to Framework.Android.
     */
    fun initialize(
        application: Application,
        options: MiroraOptions,
        framework: Framework = Framework.Android
    )

    val isInitialized: Boolean
    var userContext: UserContext

    fun setApplicationContext(appName: String, appVersion: String)

    fun getSessionId(): String

    fun createNewSession()

    var labels: Map<String, Any>

    fun setViewContext(viewName: String)

    fun log(
        severity: MiroraLogSeverity,
        message: String,
        data: Map<String, Any>? = null,
        labels: Map<String, Any>? = null
    )

    fun sendCustomMeasurement(
        name: String,
        value: Long
    )

    fun startTimeMeasure(name: String, labels: Map<String, Any>? = null)

    fun endTimeMeasure(name: String)

    /**
     * Gives a one-argument form that callers without Kotlin default arguments can use, such as
     * Java code; it forwards to the three-argument overload with null data and labels.
     */
    fun reportError(throwable: Throwable) {
        reportError(throwable, null, null)
    }

    /**
     * Unlike log, the values in these maps may themselves be null.
     */
    fun reportError(
        throwable: Throwable,
        data: Map<String, Any?>? = null,
        labels: Map<String, Any?>? = null
    )

    fun reportError(errorDecorator: MiroraErrorDecorator)

    /**
     * A null onComplete means the caller gets no completion callback.
     */
    fun flush(onComplete: (() -> Unit)? = null)

    fun reportNetworkRequest(details: NetworkRequestDetails)

    fun reportUserInteraction(details: UserInteractionDetails)


    /**
     * Individual entries in the list may be null.
     */
    fun sendCxSpanData(
        data:  List<Map<String, Any>?>
    )

    /**
     * The result is nullable, so callers must handle getting no tracer; the ignored instruments
     * default to an empty set.
     */
    fun getCustomTracer(ignoredInstruments: Set<MiroraIgnoredInstrument> = emptySet()): MiroraCustomTracer?

    fun reportMobileVitalsMeasurement(
        type: String,
        metrics: List<HybridMetric>
    )

    /**
     * This overload reports a single value with its units rather than a list of HybridMetric
     * entries.
     */
    fun reportMobileVitalsMeasurement(
        type: String,
        value: Double,
        units: String
    )

    fun isMiroraGradlePluginApplied(context: Context): Boolean

    fun shutdown()
}
