/*
 * Builds the instrumentations the options allow, gives them all one shared dependency bundle, and
 * hands them out by key until shutdown. initialize fills a lock-guarded map and then starts the
 * monitoring instrumentations. getInstrumentation and instrumentations read the map under the same
 * lock. shutdown stops the monitors, empties the map and cancels the coroutine scope the
 * instrumentations launched work in. Each instrumentation takes its tracer, clock, span factory,
 * scope and configuration by delegating IInstrumentation to InstrumentationDependencies.
 */
package com.mirora.android.sdk.internal.features.instrumentations

import android.app.Application
import com.mirora.android.sdk.internal.features.instrumentations.error.ErrorInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.internal_log.InternalLogInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.lifecycle.LifecycleInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.log.CustomLogInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.measurement.CustomMeasurementInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.navigation.NavigationInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.network.NetworkInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IInstrumentationManager
import com.mirora.android.sdk.internal.features.instrumentations.user_interaction.UserInteractionInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.vitals.MobileVitalsInstrumentation
import com.mirora.android.sdk.internal.features.opentelemetry.span_factory.SpanFactory
import com.mirora.android.sdk.internal.infrastructure.clock.IClock
import com.mirora.android.sdk.internal.infrastructure.concurrent.CoroutineScopeFactory
import com.mirora.android.sdk.internal.model.InstrumentationKey
import com.mirora.android.sdk.internal.session.ISessionManager
import com.mirora.android.sdk.internal.session.configuration.ISessionConfigurationsManager
import com.mirora.android.sdk.model.MiroraInstrumentationType
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.sdk.trace.SdkTracerProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * The dependencies that every instrumentation shares.
 */
internal class InstrumentationDependencies(
    override val tracer: Tracer,
    override val application: Application,
    override val clock: IClock,
    override val configurationsManager: ISessionConfigurationsManager,
    override val spanFactory: SpanFactory,
    override val scope: CoroutineScope,
) : IInstrumentation

/**
 * Builds the instrumentations that the options enable (custom logs, measurements, navigation and
 * internal events always), starts the monitoring ones, and hands them out by key.
 */
internal object InstrumentationManager : IInstrumentationManager {
    /**
     * Insertion order is kept, so instrumentations lists Internal, Custom, Measurement and
     * Navigation first, then the enabled optional ones in registration order. Every read and write
     * synchronizes on this map.
     */
    private val byKey = LinkedHashMap<InstrumentationKey, IInstrumentation>()
    /**
     * The scope of the latest initialize, held so that shutdown can cancel it.
     */
    private var scope: CoroutineScope? = null

    /**
     * Copies the values under the lock, so callers iterate a snapshot without holding it.
     */
    override val instrumentations: List<IInstrumentation>
        get() = synchronized(byKey) { byKey.values.toList() }

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException. The session
     * manager itself serves as the configurations manager.
     */
    override lateinit var configurationsManager: ISessionConfigurationsManager
        private set

    /**
     * enabled treats a missing entry as on, so only an explicit false disables an instrumentation.
     * For example, with instrumentations = {NETWORK: false} no Network key is registered, and
     * getInstrumentation(Network) returns null.
     */
    fun initialize(application: Application, tracerProvider: SdkTracerProvider, sessionManager: ISessionManager) {
        configurationsManager = sessionManager
        val options = sessionManager.miroraOptions
        fun enabled(type: MiroraInstrumentationType) = options.instrumentations[type] != false
        val scope = CoroutineScopeFactory.createSupervisorScope().also { this.scope = it }
        // All instrumentations share one tracer named mirora, one clock, one span factory and one
        // scope.
        val deps = InstrumentationDependencies(
            tracer = tracerProvider.get("mirora"),
            application = application,
            clock = sessionManager.clock,
            configurationsManager = sessionManager,
            spanFactory = SpanFactory(sessionManager, sessionManager.clock),
            scope = scope,
        )
        synchronized(byKey) {
            // Clearing first makes a repeated initialize replace the instrumentations instead of
            // adding to them.
            byKey.clear()
            byKey[InstrumentationKey.Internal] = InternalLogInstrumentation(deps)
            byKey[InstrumentationKey.Custom] = CustomLogInstrumentation(deps)
            byKey[InstrumentationKey.Measurement] = CustomMeasurementInstrumentation(deps)
            byKey[InstrumentationKey.Navigation] = NavigationInstrumentation(deps)
            if (enabled(MiroraInstrumentationType.ERRORS)) byKey[InstrumentationKey.Error] = ErrorInstrumentation(deps)
            if (enabled(MiroraInstrumentationType.NETWORK)) byKey[InstrumentationKey.Network] = NetworkInstrumentation(deps)
            if (enabled(MiroraInstrumentationType.USER_ACTIONS)) {
                byKey[InstrumentationKey.UserInteraction] = UserInteractionInstrumentation(deps)
            }
            if (enabled(MiroraInstrumentationType.LIFECYCLE)) byKey[InstrumentationKey.Lifecycle] = LifecycleInstrumentation(deps)
            if (enabled(MiroraInstrumentationType.MOBILE_VITALS)) {
                byKey[InstrumentationKey.MobileVitals] = MobileVitalsInstrumentation(deps, options.mobileVitalsOptions)
            }
        }
        // Called after the map is filled and outside the lock.
        startMonitorInstrumentations()
    }

    /**
     * A null result means the key was not registered. A T that does not match the stored class is
     * not caught at this cast and fails where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : IInstrumentation> getInstrumentation(key: InstrumentationKey): T? =
        synchronized(byKey) { byKey[key] as T? }

    /**
     * Monitors stop before the map is cleared, so they can still be found. Cancelling the scope
     * afterwards ends coroutines launched in it, such as the touch collectors.
     */
    override fun shutdown() {
        stopMonitorInstrumentations()
        synchronized(byKey) { byKey.clear() }
        scope?.cancel()
        scope = null
    }
}
