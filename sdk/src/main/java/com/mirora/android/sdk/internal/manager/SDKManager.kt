/*
 * Acts as the single entry point that wires up the SDK, routes public calls to the registered
 * instrumentations and tears everything down again. initialize creates the monitors, a
 * SessionManager, OpenTelemetry and InstrumentationManager in a fixed order. It publishes
 * sessionManager last, so isInitialized and every sessionManager-guarded member stay inert until
 * setup has finished. Most reporting calls launch on managerScope and look up their
 * instrumentation by InstrumentationKey, and the event is dropped if none is found. Hybrid span
 * maps pass through decodeHybridSpanData and session sampling before they reach the exporter.
 * shutdown reverses the setup and clears sessionManager.
 */
package com.mirora.android.sdk.internal.manager

import android.app.Application
import com.mirora.android.sdk.customspans.MiroraCustomGlobalSpanRegistry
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
import com.mirora.android.sdk.internal.infrastructure.lifecycle.BackgroundFlushScheduler
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.internal.infrastructure.serialization.jsonSerializer
import com.mirora.android.sdk.internal.infrastructure.serialization.toJsonElement
import com.mirora.android.sdk.internal.model.InstrumentationKey
import com.mirora.android.sdk.internal.model.LogEntry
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

/**
 * Its state outlives an initialize/shutdown cycle: timeMeasurementTracker is created once and is
 * rebound to each new SessionManager, while openTelemetry and application keep their last values
 * after shutdown.
 */
internal object SDKManager : ISDKManager {
    /**
     * Null before initialize and after shutdown. Members that read it through ?. then do nothing
     * or return defaults such as an empty string, an empty map or a fresh UserContext.
     */
    override var sessionManager: ISessionManager? = null
    override val managerScope = CoroutineScopeFactory.createSupervisorScope()

    private lateinit var application: Application
    /**
     * Assigned only in initialize and never cleared. getTracerForCustomSpans, shutdown and
     * reportErrorDecorator read it without a check, so they need initialize to have run first.
     */
    internal lateinit var openTelemetry: IOpenTelemetry

    private val timeMeasurementTracker = TimeMeasurementTracker()

    override fun initialize(
        application: Application,
        options: MiroraOptions,
        framework: Framework,
        initialSampledIn: Boolean,
    ) {
        // Kept so that shutdown can unregister the lifecycle and connectivity monitors from the
        // same Application.
        this.application = application
        // Set before any component below is created.
        FrameworkProvider.framework = framework

        LogcatLogger.setDebugEnabled(options.debug)
        FingerprintManager.initialize(application)

        ActivityLifecycleMonitor.register(application)

        NetworkConnectivityMonitor.register(application)
        TouchEventDispatcher.initialize()
        // The session manager is initialized and bound to the tracker inside apply, before
        // OpenTelemetry receives it at the next step.
        val sessionManager: ISessionManager =
            SessionManager(
                options = options,
                initialSampledIn = initialSampledIn,
            ).apply {
                initialize()
                timeMeasurementTracker.bindSessionManager(this)
            }
        // Must come before InstrumentationManager.initialize, because that call takes this
        // instance's tracerProvider.
        openTelemetry = OpenTelemetry(sessionManager)
        InstrumentationManager.initialize(
            application,
            openTelemetry.tracerProvider,
            sessionManager
        )
        // Runs after InstrumentationManager is set up, so the Internal instrumentation lookup
        // inside logInit can find its target. The log itself is dispatched asynchronously.
        sendInitLog(options)
        SnapshotManager.initialize(sessionManager)
        BackgroundFlushScheduler.register(application)
        // Assigned last, so isInitialized stays false until every step above has completed.
        this.sessionManager = sessionManager
    }

    override var userContext: UserContext
        get() = sessionManager?.userContext ?: UserContext()
        set(userContext) {
            sessionManager?.setUserContext(userContext)
            // Runs even when sessionManager is null, so a snapshot request is still queued before
            // initialize.
            SnapshotManager.triggerSnapshotOnNextEvent(userContext)
        }

    override fun setLabels(labels: Map<String, Any?>) {
        sessionManager?.setLabels(labels)
    }

    override fun getLabels(): Map<String, Any> {
        // Reads the labels from the session manager's options, not from a separate store.
        return sessionManager?.miroraOptions?.labels ?: emptyMap()
    }

    override fun setViewContext(viewName: String) {
        sessionManager?.let {
            // Copies the current viewContext with viewName as the first argument, so any other
            // fields carry over unchanged.
            it.setViewContext(it.miroraOptions.viewContext.copy(viewName))
        }
    }

    override val sessionId: String get() = sessionManager?.getSessionId() ?: ""

    /**
     * True between initialize and shutdown.
     */
    fun isInitialized(): Boolean = sessionManager != null

    override fun createNewSession() {
        sessionManager?.resetSession()
    }

    override fun reportError(
        throwable: Throwable,
        data: Map<String, Any?>?,
        labels: Map<String, Any?>?,
    ) {
        // Wraps the throwable with false as the second argument and calls the decorator overload,
        // which launches its own coroutine in turn.
        managerScope.launch {
            val errorDecorator = MiroraErrorDecorator(throwable, false, data, labels)
            reportError(errorDecorator)
        }
    }

    override fun reportError(errorDecorator: MiroraErrorDecorator) {
        managerScope.launch {
            reportErrorDecorator(errorDecorator)
        }
    }

    override fun flush(onComplete: (() -> Unit)?) {
        // When initialize never ran, or shutdown has stopped the exporter, onComplete runs at
        // once so callers waiting on it still get called back.
        if (!this::openTelemetry.isInitialized || sessionManager == null) {
            onComplete?.invoke()
            return
        }

        openTelemetry.forceFlush().whenComplete {
            onComplete?.invoke()
        }
    }

    override fun log(
        severity: MiroraLogSeverity,
        message: String,
        data: Map<String, Any?>?,
        labels: Map<String, Any?>?,
    ) {
        managerScope.launch {
            logMessage(severity, message, data, labels)
        }
    }

    override fun sendCustomMeasurement(name: String, value: Long) {
        managerScope.launch {
            sendMeasurement(name, value)
        }
    }

    override fun startTimeMeasure(name: String, labels: Map<String, Any?>?) {
        // Strips null values before the unchecked cast, so {"a" to 1, "b" to null} becomes {"a" to
        // 1}. Null labels are passed through as null.
        @Suppress("UNCHECKED_CAST")
        timeMeasurementTracker.startMeasurement(name, labels?.filterValues { it != null } as Map<String, Any>?)
    }

    override fun endTimeMeasure(name: String) {
        // The tracker returns null for a name that has no matching start, and then nothing is
        // reported.
        val completedMeasurement = timeMeasurementTracker.endMeasurement(name) ?: return
        // SDK labels are read and merged on the caller's thread, before the launch, so they
        // reflect the labels in place when the measurement ends.
        val sdkLabels = sessionManager?.miroraOptions?.labels.orEmpty()
        val mergedLabels = mergeCustomSpanLabels(sdkLabels, completedMeasurement.labels)
        managerScope.launch {
            reportTimeMeasurement(completedMeasurement, mergedLabels)
        }
    }

    override fun reportNetworkRequest(details: NetworkRequestDetails) {
        managerScope.launch {
            reportNetworkRequestDetails(details)
        }
    }

    override fun reportUserInteraction(details: UserInteractionDetails) {
        managerScope.launch {
            reportInteraction(details)
        }
    }

    override fun setApplicationContext(appName: String, appVersion: String) {
        sessionManager?.setApplicationContext(appName, appVersion)
    }

    override fun sendCxSpanData(data: List<Map<String, Any?>>) {
        // Before initialize or after shutdown the incoming span data is discarded.
        val manager = sessionManager ?: return
        // Decoded entries are filtered against the session's sampling decision and the excluded
        // types, with each entry keyed by its eventContext.type.
        val decodedSpans = filterForSessionSampling(
            isSampledIn = manager.isCurrentSessionSampledIn,
            excluded = manager.miroraOptions.excludeFromSampling,
            items = decodeHybridSpanData(data),
        ) { it.logData.data.eventContext.type }
        // If nothing decodes or sampling filters out every item, the exporter is never called.
        if (decodedSpans.isEmpty()) return
        openTelemetry.spanExporter.sendSpansPayload(decodedSpans)
    }

    override fun getTracerForCustomSpans(): Tracer {
        // Every call asks the tracerProvider for the tracer named "custom-spans".
        return openTelemetry.tracerProvider.get("custom-spans")
    }

    /**
     * Stops the scheduler and clears span and tracker state before shutting down the exporter,
     * then clears sessionManager. From that point isInitialized is false and flush completes
     * immediately.
     */
    override fun shutdown() {
        BackgroundFlushScheduler.unregister()
        MiroraCustomGlobalSpanRegistry.teardown()
        timeMeasurementTracker.teardown()
        openTelemetry.shutdown()
        sessionManager?.shutdown()
        sessionManager = null
        InstrumentationManager.shutdown()
        ActivityLifecycleMonitor.unregister(application)
        NetworkConnectivityMonitor.unregister(application)
        MiroraEventsCache.clear()
        TouchEventDispatcher.shutdown()
    }

    private fun sendInitLog(options: MiroraOptions) {
        managerScope.launch {
            logInit(options)
        }
    }

    private suspend fun reportErrorDecorator(errorDecorator: MiroraErrorDecorator) {
        (InstrumentationManager.getInstrumentation<ErrorInstrumentation>(InstrumentationKey.Error))
            ?.reportError(errorDecorator)
        // For a crash, a flush is started after dispatch, but this coroutine does not wait for it
        // to complete.
        if (errorDecorator.isCrash) {
            openTelemetry.forceFlush()
        }
    }

    private suspend fun logMessage(
        severity: MiroraLogSeverity,
        message: String,
        data: Map<String, Any?>?,
        labels: Map<String, Any?>?,
    ) {
        // If the Custom instrumentation is not registered, the log is dropped silently. The
        // other dispatch methods behave the same way for their keys.
        InstrumentationManager.getInstrumentation<CustomLogInstrumentation>(InstrumentationKey.Custom)?.dispatch(
            CustomLogDetails(
                severity = severity,
                message = message,
                data = data,
                labels = labels,
            ),
        )
    }

    private suspend fun sendMeasurement(name: String, value: Long) {
        InstrumentationManager.getInstrumentation<CustomMeasurementInstrumentation>(InstrumentationKey.Measurement)?.dispatch(
            CustomMeasurementDetails(
                name = name,
                value = value,
            ),
        )
    }

    private suspend fun reportTimeMeasurement(
        completed: TimeMeasurementTracker.MeasurementResult,
        mergedLabels: Map<String, Any>,
    ) {
        // The tracker's normalizedKey and durationMs are reported together with the labels that
        // endTimeMeasure already merged.
        InstrumentationManager.getInstrumentation<CustomMeasurementInstrumentation>(InstrumentationKey.Measurement)?.dispatchTimeMeasurement(
            normalizedKey = completed.normalizedKey,
            value = completed.durationMs,
            labels = mergedLabels,
        )
    }

    private suspend fun reportNetworkRequestDetails(details: NetworkRequestDetails) {
        InstrumentationManager.getInstrumentation<NetworkInstrumentation>(InstrumentationKey.Network)?.dispatch(
            details,
        )
    }

    private suspend fun reportInteraction(details: UserInteractionDetails) {
        InstrumentationManager.getInstrumentation<UserInteractionInstrumentation>(
            InstrumentationKey.UserInteraction,
        )?.dispatch(details)
    }

    private suspend fun logInit(options: MiroraOptions) {
        // Sends an INIT event carrying a snapshot derived from the options passed to initialize.
        InstrumentationManager.getInstrumentation<InternalLogInstrumentation>(InstrumentationKey.Internal)?.dispatch(
            InternalLogDetails(
                type = InternalEventType.INIT,
                snapshot = options.toInitLogSnapshot(),
            ),
        )
    }
}

/**
 * Decode the list of cx_span entries handed over by a hybrid SDK into [LogEntry] values.
 *
 * Per-entry decoding is isolated: a payload that fails to decode is dropped with a debug
 * log rather than thrown, so a single bad entry cannot fail the whole batch. A
 * successfully-decoded entry whose `event_context.type` is blank is also dropped.
 * For the remaining entries the instrumentation attributes are rebuilt from `cx_rum`.
 */
internal fun decodeHybridSpanData(data: List<Map<String, Any?>>): List<LogEntry> {
    // mapNotNull keeps order and drops the rejected entries. For three entries where the second
    // fails to decode, the result holds the first and the third.
    return data.mapNotNull { entry ->
        val decoded = runCatching {
            // Each map is first converted to a JsonElement and then decoded. runCatching captures
            // any Throwable raised along the way.
            jsonSerializer.decodeFromJsonElement(
                LogEntry.serializer(),
                entry.toJsonElement()
            )
        }.onFailure { error ->
            LogcatLogger.debug("[sendCxSpanData] dropped entry that failed to decode: ${error.message}")
        }.getOrNull() ?: return@mapNotNull null

        // isBlank also rejects whitespace-only values such as " ", not just empty ones.
        if (decoded.logData.data.eventContext.type.isBlank()) {
            LogcatLogger.debug("[sendCxSpanData] dropped entry with blank event_context.type")
            return@mapNotNull null
        }

        // Only instrumentationData is replaced. When it is null it stays null, and logData is kept
        // as decoded.
        decoded.copy(
            instrumentationData = decoded.instrumentationData?.rebuildAttributesFromCxRum(decoded.logData.data)
        )
    }
}
