/*
 * Keeps one session's id, creation time, sampling decision and view counter, and rotates them when
 * the interface's idle or age checks ask for it. Touch-down events, collected in a coroutine
 * scope, and activity-resume events both reach updateLastUserActivityDetected, which may call
 * resetSession. getSessionId also rotates a session that has outlived the refresh interval with no
 * activity. Writes to the session fields and options take the instance lock, the same monitor the
 * interface's default method holds, and volatile fields let lock-free readers see the newest
 * values. initialize and shutdown each act once per cycle through the initialized flag.
 */
package com.mirora.android.sdk.internal.session

import com.mirora.android.sdk.internal.features.instrumentations.InstrumentationManager
import com.mirora.android.sdk.internal.features.instrumentations.navigation.NavigationInstrumentation
import com.mirora.android.sdk.internal.features.instrumentations.protocols.IMonitorListener
import com.mirora.android.sdk.internal.infrastructure.cache.MiroraEventsCache
import com.mirora.android.sdk.internal.infrastructure.clock.IClock
import com.mirora.android.sdk.internal.infrastructure.clock.SystemClock
import com.mirora.android.sdk.internal.infrastructure.concurrent.CoroutineScopeFactory
import com.mirora.android.sdk.internal.infrastructure.interaction.TouchEventDispatcher
import com.mirora.android.sdk.internal.infrastructure.lifecycle.ActivityLifecycleEvent
import com.mirora.android.sdk.internal.infrastructure.lifecycle.ActivityLifecycleMonitor
import com.mirora.android.sdk.internal.infrastructure.lifecycle.LifecycleEvent
import com.mirora.android.sdk.internal.infrastructure.logger.LogcatLogger
import com.mirora.android.sdk.internal.model.InstrumentationKey
import com.mirora.android.sdk.internal.session.configuration.SessionState
import com.mirora.android.sdk.internal.snapshot.SnapshotManager
import com.mirora.android.sdk.model.MiroraOptions
import com.mirora.android.sdk.model.UserContext
import com.mirora.android.sdk.model.ViewContext
import com.mirora.android.sdk.session_replay.internal.SessionReplayInternal
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * initialSampledIn is rolled from options.sessionSampleRate once, at construction, unless the
 * caller passes a fixed decision; later sessions roll again in resetSessionId.
 */
internal class SessionManager(
    options: MiroraOptions,
    override val clock: IClock = SystemClock(),
    initialSampledIn: Boolean = rollSampling(options.sessionSampleRate),
) : ISessionManager {
    /**
     * getAndSet makes a repeated initialize return early and lets shutdown act only after a
     * matching initialize.
     */
    private val initialized = AtomicBoolean(false)
    // The instance itself, which updateLastUserActivityDetected also holds, so a session is never reset twice.
    private val lock: Any = this

    @Volatile
    override var miroraOptions: MiroraOptions = options

    /**
     * shouldRefreshSession measures the session's age from this value, which resetSessionId sets
     * again on each rotation.
     */
    @Volatile
    private var _sessionCreationTimeMillis: Long = clock.currentTimeMillis
    override val sessionCreationTimeMillis: Long
        get() = _sessionCreationTimeMillis

    @Volatile
    private var _sessionId: String = generateSessionId()

    /**
     * ViewCounter has no locking of its own, so every use here happens inside synchronized(lock).
     */
    private val viewCounter = ViewCounter()

    @Volatile
    private var sampledIn: Boolean = initialSampledIn

    override fun currentViewState(): Pair<ViewContext, Int?> =
        synchronized(lock) {
            // Both values are read under one lock, so the pair cannot mix a new view context with
            // the old count during setViewContext.
            miroraOptions.viewContext to viewCounter.current()
        }

    override fun sessionState(): SessionState =
        SessionState(getSessionId(), sessionCreationTimeMillis, isCurrentSessionSampledIn)

    override var lastUserActivityDetected: Long = clock.currentTimeMillis

    override val isCurrentSessionSampledIn: Boolean get() = sampledIn

    private var managerScope: CoroutineScope? = null

    override fun initialize() {
        synchronized(lock) {
            if (initialized.getAndSet(true)) return

            // A fresh scope is made per initialize, so cancelling it in shutdown ends the touch
            // collection below.
            managerScope = CoroutineScopeFactory.createSupervisorScope()

            ActivityLifecycleMonitor.addListener(monitorListener)

            managerScope?.launch {
                // collect suspends for the scope's lifetime; each down event may rotate an idle or
                // too-old session before it updates the timestamp.
                TouchEventDispatcher.downEvents.collect { event ->
                    // A touch down event is a valid user interaction, update last interaction
                    updateLastUserActivityDetected()
                }
            }
        }
    }

    override fun shutdown() {
        synchronized(lock) {
            // After shutdown the flag is false again, so a later initialize attaches the listener
            // and builds a new scope.
            if (initialized.getAndSet(false)) {
                ActivityLifecycleMonitor.removeListener(monitorListener)
                managerScope?.cancel()
                managerScope = null
            }
        }
    }

    /**
     * Callers in this class call this while holding the lock, so a rotation is not interleaved
     * with another thread's view or id changes.
     */
    override fun resetSession() {
        MiroraEventsCache.clear()
        resetSessionId()
        SnapshotManager.reset()
        SessionReplayInternal.reset()

        // The navigation instrumentation may not be registered, and then the safe call skips it.
        InstrumentationManager.getInstrumentation<NavigationInstrumentation>(InstrumentationKey.Navigation)
            ?.reset()
    }

    companion object {
        private fun generateSessionId(): String = UUID.randomUUID().toString()

        @JvmStatic
        internal fun rollSampling(rate: Int): Boolean {
            if (rate <= 0) return false
            if (rate >= 100) return true
            return Random.nextInt(100) < rate
        }
    }

    override fun setUserContext(userContext: UserContext) {
        LogcatLogger.debug("setting user context: $userContext")
        // The whole options object is replaced under the lock, and the volatile write publishes the
        // new copy to readers.
        synchronized(lock) { miroraOptions = miroraOptions.copy(userContext = userContext) }
    }

    override val userContext: UserContext
        get() {
            LogcatLogger.debug("getting user context")
            return miroraOptions.userContext
        }

    override fun setLabels(labels: Map<String, Any?>) {
        LogcatLogger.debug("setting labels: $labels")
        @Suppress("UNCHECKED_CAST")
        synchronized(lock) { miroraOptions = miroraOptions.copy(labels = labels.filterValues { it != null } as Map<String, Any>) }
    }

    override fun setViewContext(viewContext: ViewContext) {
        synchronized(lock) {
            val oldViewContext = miroraOptions.viewContext

            // If the view context has changed, update the miroraOptions and report the change to instrumentation.
            if (oldViewContext == viewContext) {
                LogcatLogger.debug("view context is already set to $viewContext")
                // An unchanged context leaves the counter and options as they are; returning here
                // also releases the lock.
                return
            }
            LogcatLogger.debug("setting view context: $viewContext")

            // The count goes from null to 0 for the first view, then to 1, 2 and so on for each
            // later change.
            viewCounter.increment()
            SnapshotManager.registerUniqueScreen(viewContext.viewName)
            miroraOptions = miroraOptions.copy(viewContext = viewContext)
            InstrumentationManager.getInstrumentation<NavigationInstrumentation>(InstrumentationKey.Navigation)
                ?.reportViewContextChange(viewContext)
        }
    }

    override fun resetSessionId() {
        synchronized(lock) {
            _sessionId = generateSessionId()
            _sessionCreationTimeMillis = clock.currentTimeMillis
            // A new session keeps the current screen as view 0 when its name is not blank, and
            // otherwise starts with no count.
            val hasInitialView = miroraOptions.viewContext.viewName.isNotBlank()
            viewCounter.reset(hasInitialView)
            sampledIn = rollSampling(miroraOptions.sessionSampleRate)
        }
    }

    override fun getSessionId(): String {
        LogcatLogger.debug("getting session id")

        // Check here in case there is a long-lived process alive, and the touch listener
        // hasn't detected any activity since the session expired.
        // The outer check avoids taking the lock on every call.
        if (shouldRefreshSession()) {
            synchronized(lock) {
                // The check is repeated under the lock, so a thread that waited while another
                // rotated sees the new creation time and does not rotate a second time.
                if (shouldRefreshSession()) {
                    resetSession()
                }
            }
        }
        return _sessionId
    }

    override fun setApplicationContext(appName: String, appVersion: String) {
        LogcatLogger.debug("setting application context: appName - $appName, appVersion - $appVersion")
        synchronized(lock) { miroraOptions = miroraOptions.copy(applicationName = appName, version = appVersion) }
    }

    /**
     * One listener instance is kept, so removeListener in shutdown receives the same object that
     * initialize added.
     */
    private val monitorListener = IMonitorListener<LifecycleEvent> { event ->
        when (event) {
            is ActivityLifecycleEvent.ActivityResumed -> {
                LogcatLogger.debug("activity resumed, updating late user activity detected")
                // Only resumed events count as user activity; all other lifecycle events are
                // ignored.
                updateLastUserActivityDetected()
            }

            else -> Unit
        }
    }
}
