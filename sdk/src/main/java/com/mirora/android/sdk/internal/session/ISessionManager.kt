package com.mirora.android.sdk.internal.session

import com.mirora.android.sdk.internal.infrastructure.clock.IClock
import com.mirora.android.sdk.internal.session.configuration.ISessionConfigurationsManager

/**
 * Manages a single active session for the SDK.
 *
 * Implementations must be thread-safe. A session contains the required
 * `session_id` and optional descriptive context, as well as lifecycle actions
 * such as idle/expiry evaluation and rotation.
 */
internal interface ISessionManager : ISessionConfigurationsManager {
    /**
     * Clock used for idle and expiry calculations.
     *
     * Allows tests to inject a fake clock. Default is the system clock.
     */
    val clock: IClock

    /**
     * Timestamp (ms) of the most recent detected user activity.
     * Starts as the session start time and auto-updated on activity.
     */
    var lastUserActivityDetected: Long

    /**
     * Prepare session tracking: attach lifecycle hooks and listeners.
     *
     * This method must use [com.mirora.android.sdk.internal.infrastructure.lifecycle.ActivityLifecycleMonitor]
     * for Activity lifecycle events instead of [android.app.Application.ActivityLifecycleCallbacks].
     *
     * Should be called once during SDK bootstrap so the session can observe
     * activity events and coordinate initial state before user interaction.
     */
    fun initialize()

    /**
     * Shut down and clean up any resources used for tracking session-related events.
     *
     * It should be called during SDK shutdown.
     */
    fun shutdown()

    /**
     * Checks whether the current session is still valid or should be rotated.
     *
     * A session is marked as expired if its total age exceeds the refresh interval
     * ([SESSION_REFRESH_INTERVAL_MS]).
     *
     * @return `true` if a session refresh is required; otherwise `false`.
     */
    fun shouldRefreshSession(): Boolean {
        // The comparison is strict, so a session exactly 3,600,000 ms (60 × 60 × 1000) old is not
        // yet due for a refresh.
        val now = clock.currentTimeMillis
        return now - sessionCreationTimeMillis > SESSION_REFRESH_INTERVAL_MS
    }

    /**
     * Checks whether the current session has been idle for longer than allowed
     */
    fun isIdle(): Boolean {
        val now = clock.currentTimeMillis
        // The idle limit is 900,000 ms (15 × 60 × 1000). A gap of exactly that length still counts
        // as active.
        return now - lastUserActivityDetected > SESSION_TIMEOUT_MS
    }

    /**
     * Records a session-relevant user interaction
     */
    fun updateLastUserActivityDetected() = synchronized(this) {
        // The idle and age checks must run before the timestamp below is updated. Updating first
        // would erase the idle gap, and an expired session would continue. Holding the instance
        // keeps two threads from both finding it expired and resetting it twice.
        if (isIdle() || shouldRefreshSession()) {
            resetSession()
        }
        // The timestamp is written even after a reset, so the new session's idle clock starts at
        // this interaction.
        lastUserActivityDetected = clock.currentTimeMillis
    }

    /**
     * Resets the current session state and clears all associated data.
     *
     * This method should:
     * - Clear any cached or persisted session-related data.
     * - Reset any session-specific flags, counters, or temporary state.
     * - Revert to a default or unset state to allow for a new session to be started.
     */
    fun resetSession()

    /**
     * These are Int values and are widened to Long in the comparisons above.
     */
    companion object {
        // Session timeout: time allowed without user activity.
        private const val SESSION_TIMEOUT_MS = 15 * 60 * 1000

        // Session refresh interval: how long a session can live in total.
        private const val SESSION_REFRESH_INTERVAL_MS = 60 * 60 * 1000
    }
}
