/*
 * The SDK's public entry point: every call is handed to SDKManager, and the calls that need an
 * initialized SDK do nothing before initialize and after shutdown.
 */
package com.mirora.android.sdk

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import com.mirora.android.sdk.customspans.MiroraCustomTracer
import com.mirora.android.sdk.customspans.MiroraIgnoredInstrument
import com.mirora.android.sdk.internal.features.instrumentations.InstrumentationManager
import com.mirora.android.sdk.internal.features.instrumentations.error.MiroraErrorDecorator
import com.mirora.android.sdk.internal.features.instrumentations.network.NetworkRequestDetails
import com.mirora.android.sdk.internal.features.instrumentations.vitals.MobileVitalsInstrumentation
import com.mirora.android.sdk.internal.manager.SDKManager
import com.mirora.android.sdk.internal.model.InstrumentationKey
import com.mirora.android.sdk.internal.providers.RumInstanceProvider
import com.mirora.android.sdk.internal.session.SessionManager
import com.mirora.android.sdk.model.Framework
import com.mirora.android.sdk.model.HybridMetric
import com.mirora.android.sdk.model.MiroraLogSeverity
import com.mirora.android.sdk.model.MiroraOptions
import com.mirora.android.sdk.model.UserContext
import com.mirora.android.sdk.model.UserInteractionDetails
import com.mirora.android.sdk.protocols.IMiroraRum

/**
 * Most members forward unchanged to SDKManager. The two vitals calls go to InstrumentationManager,
 * and the plugin check reads the package manager.
 */
object MiroraRum : IMiroraRum {
    /**
     * The manifest meta-data entry that the build plugin leaves in the app.
     */
    const val GRADLE_PLUGIN_FLAG = "com.mirora.android.sdk.gradle_plugin_applied"

    /**
     * Runs once, when the object is first touched, so RumInstanceProvider holds this instance from
     * the first use of MiroraRum onward.
     */
    init {
        RumInstanceProvider.set(this)
    }

    override fun initialize(application: Application, options: MiroraOptions, framework: Framework) {
        // Returns early while SDKManager reports initialized, so a repeated call keeps the first
        // call's options and rolls no new sampling.
        if (isInitialized) return
        // The first session's sampling is rolled here; later sessions roll their own.
        SDKManager.initialize(application, options, framework, SessionManager.rollSampling(options.sessionSampleRate))
    }

    /**
     * Read from SDKManager on every access; nothing is cached here.
     */
    override val isInitialized: Boolean get() = SDKManager.isInitialized()

    override var userContext: UserContext
        get() = SDKManager.userContext
        set(value) {
            SDKManager.userContext = value
        }

    override fun setApplicationContext(appName: String, appVersion: String) =
        SDKManager.setApplicationContext(appName, appVersion)

    override fun getSessionId(): String = SDKManager.sessionId

    override fun createNewSession() = SDKManager.createNewSession()

    override var labels: Map<String, Any>
        get() = SDKManager.getLabels()
        set(value) = SDKManager.setLabels(value)

    override fun setViewContext(viewName: String) = SDKManager.setViewContext(viewName)

    override fun log(severity: MiroraLogSeverity, message: String, data: Map<String, Any>?, labels: Map<String, Any>?) =
        SDKManager.log(severity, message, data, labels)

    override fun sendCustomMeasurement(name: String, value: Long) = SDKManager.sendCustomMeasurement(name, value)

    override fun startTimeMeasure(name: String, labels: Map<String, Any>?) = SDKManager.startTimeMeasure(name, labels)

    override fun endTimeMeasure(name: String) = SDKManager.endTimeMeasure(name)

    override fun reportError(throwable: Throwable, data: Map<String, Any?>?, labels: Map<String, Any?>?) =
        SDKManager.reportError(throwable, data, labels)

    override fun reportError(errorDecorator: MiroraErrorDecorator) = SDKManager.reportError(errorDecorator)

    override fun flush(onComplete: (() -> Unit)?) = SDKManager.flush(onComplete)

    override fun reportNetworkRequest(details: NetworkRequestDetails) = SDKManager.reportNetworkRequest(details)

    override fun reportUserInteraction(details: UserInteractionDetails) = SDKManager.reportUserInteraction(details)

    /**
     * Null entries are dropped before handing on. For example, [a, null, b] becomes [a, b], and a
     * list of nulls becomes an empty list.
     */
    override fun sendCxSpanData(data: List<Map<String, Any>?>) = SDKManager.sendCxSpanData(data.filterNotNull())

    /**
     * Returns null before initialization. Otherwise each call builds a new MiroraCustomTracer
     * around SDKManager's tracer for custom spans, carrying the given ignored instruments.
     */
    override fun getCustomTracer(ignoredInstruments: Set<MiroraIgnoredInstrument>): MiroraCustomTracer? =
        if (isInitialized) MiroraCustomTracer(ignoredInstruments, SDKManager.getTracerForCustomSpans()) else null

    /**
     * Does nothing when no mobile vitals instrumentation is registered. That is the case when the
     * options disable it, and before InstrumentationManager.initialize or after its shutdown
     * clears the map.
     */
    override fun reportMobileVitalsMeasurement(type: String, metrics: List<HybridMetric>) {
        vitals()?.reportHybrid(type, metrics)
    }

    override fun reportMobileVitalsMeasurement(type: String, value: Double, units: String) {
        vitals()?.reportHybrid(type, value, units)
    }

    /**
     * The type argument is only cast unchecked inside getInstrumentation, so the key and the type
     * must match.
     */
    private fun vitals() =
        InstrumentationManager.getInstrumentation<MobileVitalsInstrumentation>(InstrumentationKey.MobileVitals)

    /**
     * Reads the app's own manifest meta-data. The result is false when there is no meta-data
     * bundle, when the flag is absent, or when the package lookup fails.
     */
    override fun isMiroraGradlePluginApplied(context: Context): Boolean = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getBoolean(GRADLE_PLUGIN_FLAG, false) ?: false
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    override fun shutdown() {
        // Shuts down only while initialized, so a second shutdown is a no-op.
        if (isInitialized) SDKManager.shutdown()
    }
}
