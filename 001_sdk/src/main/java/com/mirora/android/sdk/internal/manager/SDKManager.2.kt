package com.mirora.android.sdk.internal.manager

import android.app.Application
import com.mirora.android.sdk.customspans.mergeCustomSpanLabels
import com.mirora.android.sdk.internal.features.instrumentations.InstrumentationManager
import com.mirora.android.sdk.internal.features.instrumentations.error.MiroraErrorDecorator
import com.mirora.android.sdk.internal.features.instrumentations.error.ErrorInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.internal_log.InternalEventType
import com.mirora.android.sdk.internal.features.instrumentations.internal_log.InternalLogDetails
import com.mirora.android.sdk.internal.features.instrumentations.internal_log.InternalLogInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.log.CustomLogDetails
import com.mirora.android.sdk.internal.features.instrumentations.log.CustomLogInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.measurement.CustomMeasurementDetails
import com.mirora.android.sdk.internal.features.instrumentations.measurement.CustomMeasurementInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.measurement.TimeMeasurementTracker
import com.mirora.android.sdk.internal.features.instrumentations.network.NetworkInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.network.NetworkRequestDetails
import com.mirora.android.sdk.internal.features.instrumentations.user_interaction.UserInteractionInstrumentation
import com.mirora.android.sdk.internal.features.opentelemetry.IOpenTelemetry
import com.mirora.android.sdk.internal.features.opentelemetry.OpenTelemetry
import com.mirora.android.sdk.internal.infrastructure.cache.MiroraEventsCache
import com.mirora.android.sdk.internal.infrastructure.concurrent.CoroutineScopeFactory
import com.mirora.android.sdk.internal.infrastructure.connectivity.NetworkConnectivityMonitor
import com.mirora.android.sdk.internal.infrastructure.fingerprint.FingerprintManager
import com.mirora.android.sdk.internal.infrastructure.interaction.TouchEventDispatcher
import com.mirora.android.sdk.internal.infrastructure.lifecycle.ActivityLifecycleMonitor
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.internal.model.InstrumentationKey
import com.mirora.android.sdk.internal.sampling.filterForSessionSampling
import com.mirora.android.sdk.internal.session.ISessionManager
import com.mirora.android.sdk.internal.session.SessionManager
import com.mirora.android.sdk.internal.snapshot.SnapshotManager
import com.mirora.android.sdk.model.MiroraLogSeverity
import com.mirora.android.sdk.model.MiroraOptions
import com.mirora.android.sdk.model.Framework
import com.mirora.android.sdk.model.UserContext
import com.mirora.android.sdk.model.UserInteractionDetails
import com.mirora.android.sdk.model.toInitLogSnapshot
import io.opentelemetry.api.trace.Tracer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal object SDKManager : ISDKManager {
    override var sessionManager: ISessionManager? = null
    override val managerScope: CoroutineScope = CoroutineScopeFactory.createSupervisorScope()
    private lateinit var application: Application
    private val timeMeasurementTracker = TimeMeasurementTracker()

    internal lateinit var openTelemetry: IOpenTelemetry

    override fun initialize(
        application: Application,
        options: MiroraOptions,
        framework: Framework,
        initialSampledIn: Boolean,
    ) {
        this.application = application

        FrameworkProvider.setFramework(framework)

        LogcatLogger.setDebugEnabled(options.debug)
        FingerprintManager.initialize(application)
        ActivityLifecycleMonitor.register(application)
        NetworkConnectivityMonitor.register(application)
        TouchEventDispatcher.initialize()
        val sessionManager = SessionManager(options, initialSampledIn = initialSampledIn)
        sessionManager.initialize()
        // The tracker is bound to the new session manager before any instrumentation starts.
        timeMeasurementTracker.bindSessionManager(sessionManager)
        openTelemetry =
            OpenTelemetry(sessionManager)
        InstrumentationManager.initialize(
            application = application,
            tracerProvider = openTelemetry.tracerProvider,
            sessionManager = sessionManager,
        )
        // Runs after InstrumentationManager.initialize so the Internal instrumentation can be
        // found. The dispatch itself happens asynchronously.
        sendInitLog(options)
        SnapshotManager.initialize(sessionManager)
        // Assigned last, so every method guarded by sessionManager stays a no-op until all the
        // steps above have finished. sendCxSpanData relies on this to reach openTelemetry only
        // once it is set.
        this.sessionManager = sessionManager
    }

    override fun setUserContext(userContext: UserContext) {
        sessionManager?.setUserContext(userContext)
    }

    override fun getUserContext(): UserContext =
        sessionManager?.getUserContext() ?: UserContext()

    override fun setLabels(labels: Map<String, Any?>) {
        sessionManager?.setLabels(labels)
    }

    /**
     * Labels come from the session's options. An empty map is returned when there is no session
     * manager.
     */
    override fun getLabels(): Map<String, Any> =
        sessionManager?.getMiroraOptions()?.labels ?: emptyMap()

    override fun setViewContext(viewName: String) {
        sessionManager?.let {
            // copy keeps the other viewContext fields and replaces only the first constructor
            // property with viewName.
            val viewContext = it.getMiroraOptions().viewContext.copy(viewName)
            it.setViewContext(viewContext)
        }
    }

    /**
     * With no session manager, an empty string is returned instead of null.
     */
    override fun getSessionId(): String = sessionManager?.getSessionId() ?: ""

    override fun createNewSession() {
        sessionManager?.resetSession()
    }

    /**
     * Wraps the throwable as a non-crash error and hands it to the decorator overload, which
     * launches its own coroutine.
     */
    override fun reportError(throwable: Throwable) {
        managerScope.launch {
            reportError(MiroraErrorDecorator(throwable, false))
        }
    }

    override fun reportError(errorDecorator: MiroraErrorDecorator) {
        managerScope.launch {
            (InstrumentationManager.getInstrumentation(InstrumentationKey.Error) as ErrorInstrumentation?)
                ?.reportError(errorDecorator)
            // Only crash reports force a flush. It runs after reportError in the same coroutine,
            // so the crash event is part of what gets flushed.
            if (errorDecorator.isCrash) {
                openTelemetry.forceFlush()
            }
        }
    }

    override fun flush(onComplete: (() -> Unit)?) {
        // flush may be called before initialize. onComplete still runs, right away, so callers
        // waiting on it are not left hanging.
        if (!::openTelemetry.isInitialized) {
            onComplete?.invoke()
            return
        }
        openTelemetry.forceFlush()
            .whenComplete {
                onComplete?.invoke()
            }
    }

    override fun log(
        severity: MiroraLogSeverity,
        message: String,
        data: Map<String, Any?>?,
        labels: Map<String, Any?>?,
    ) {
        // If the Custom instrumentation is not registered, the safe cast yields null and the log
        // is dropped silently. The other dispatch methods behave the same way for their keys.
        managerScope.launch {
            (InstrumentationManager.getInstrumentation(InstrumentationKey.Custom) as CustomLogInstrumentation?)?.dispatch(
                CustomLogDetails(
                    severity = severity,
                    message = message,
                    data = data,
                    labels = labels,
                ),
            )
        }
    }

    override fun sendCustomMeasurement(name: String, value: Long) {
        managerScope.launch {
            (InstrumentationManager.getInstrumentation(InstrumentationKey.Measurement) as CustomMeasurementInstrumentation?)?.dispatch(
                CustomMeasurementDetails(
                    name = name,
                    value = value,
                ),
            )
        }
    }

    override fun startTimeMeasure(name: String, labels: Map<String, Any>?) {
        // Not guarded by sessionManager, so a start before initialize is still recorded by the
        // tracker.
        timeMeasurementTracker.startMeasurement(name, labels)
    }

    override fun endTimeMeasure(name: String) {
        // A name that was never started, or was already ended, gives null and nothing is sent.
        val completed = timeMeasurementTracker.endMeasurement(name) ?: return
        // Session labels are read when the measurement ends, not when it starts. Later setLabels
        // calls are reflected.
        val sessionLabels = sessionManager?.getMiroraOptions()?.labels ?: emptyMap()
        val mergedLabels = mergeCustomSpanLabels(sessionLabels, completed.labels)
        managerScope.launch {
            (InstrumentationManager.getInstrumentation(InstrumentationKey.Measurement) as CustomMeasurementInstrumentation?)?.dispatchTimeMeasurement(
                normalizedKey = completed.normalizedKey,
                value = completed.durationMs,
                labels = mergedLabels,
            )
        }
    }

    override fun reportNetworkRequest(details: NetworkRequestDetails) {
        managerScope.launch {
            (InstrumentationManager.getInstrumentation(InstrumentationKey.Network) as NetworkInstrumentation?)?.dispatch(
                details,
            )
        }
    }

    override fun reportUserInteraction(details: UserInteractionDetails) {
        managerScope.launch {
            (
                InstrumentationManager.getInstrumentation(
                    InstrumentationKey.UserInteraction,
                ) as UserInteractionInstrumentation?
            )?.dispatch(details)
        }
    }

    override fun setApplicationContext(appName: String, appVersion: String) {
        sessionManager?.setApplicationContext(appName, appVersion)
    }

    override fun sendCxSpanData(data: List<Map<String, Any?>>) {
        // Before initialize or after shutdown, hybrid span data is dropped.
        val manager = sessionManager ?: return
        val sampledIn = filterForSessionSampling(
            sessionSampledIn = manager.isCurrentSessionSampledIn(),
            excludeFromSampling = manager.getMiroraOptions().excludeFromSampling,
            items = decodeHybridSpanData(data),
        ) { it.logData.data.eventContext.type }
        // Avoids exporting an empty payload when sampling filters out every item.
        if (sampledIn.isNotEmpty()) {
            openTelemetry.spanExporter.sendSpansPayload(sampledIn)
        }
    }

    /**
     * Requires initialize. Custom spans all use the same "custom-spans" tracer.
     */
    override fun getTracerForCustomSpans(): Tracer =
        openTelemetry.tracerProvider.get("custom-spans")

    /**
     * Must follow initialize, since openTelemetry and application are lateinit and are read here
     * unguarded.
     */
    override fun shutdown() {
        timeMeasurementTracker.teardown()
        openTelemetry.shutdown()
        sessionManager?.shutdown()
        // Cleared right after the session shuts down, so later public calls that go through
        // sessionManager do nothing.
        sessionManager = null
        InstrumentationManager.shutdown()
        ActivityLifecycleMonitor.unregister(application)
        NetworkConnectivityMonitor.unregister(application)
        MiroraEventsCache.clear()
        TouchEventDispatcher.shutdown()
    }

    private fun sendInitLog(options: MiroraOptions) {
        managerScope.launch {
            (
                InstrumentationManager.getInstrumentation(InstrumentationKey.Internal)
                    as InternalLogInstrumentation?
            )?.dispatch(
                InternalLogDetails(
                    type = InternalEventType.INIT,
                    snapshot = options.toInitLogSnapshot(),
                ),
            )
        }
    }
}
