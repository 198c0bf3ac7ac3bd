/*
 * Keeps one shared set of counters and snapshot timing in a singleton, with every access
 * serialized on lock. initialize must run first with a session manager, since configuration and
 * clock both read through it. For each event, resolveSnapshotEvent decides promotion, stamps
 * lastSnapshotAt and hands any armed trigger out in a SnapshotPromotion. The register methods feed
 * the counts that generateSnapshotContext reports.
 */
package com.mirora.android.sdk.internal.snapshot

import com.mirora.android.sdk.internal.extensions.isErrorEvent
import com.mirora.android.sdk.internal.infrastructure.clock.IClock
import com.mirora.android.sdk.internal.session.ISessionManager
import com.mirora.android.sdk.internal.session.configuration.ISessionConfigurationsManager
import com.mirora.android.sdk.model.SnapshotContext
import com.mirora.android.sdk.model.UserContext
import com.mirora.android.sdk.session_replay.internal.SessionReplayInternal
import io.opentelemetry.api.common.Attributes

/**
 * Counts the session's errors, actions and unique screens, and promotes to a snapshot event the
 * session's first event, every error, the event after an armed trigger, and the first event once
 * SNAPSHOT_INTERVAL has passed since the last snapshot.
 */
internal object SnapshotManager : ISnapshotManager {
    /**
     * Reading configurationsManager or clock before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sessionManager: ISessionManager
    private val lock = Any()

    private var errorCount = 0
    private var actionCount = 0
    private val uniqueScreens = mutableSetOf<String>()
    /**
     * Null means no snapshot has been taken since the last reset, so the next event is promoted.
     */
    private var lastSnapshotAt: Long? = null
    private var pendingTrigger: PendingSnapshotTrigger? = null

    override val configurationsManager: ISessionConfigurationsManager get() = sessionManager
    override val clock: IClock get() = sessionManager.clock

    fun initialize(sessionManager: ISessionManager) {
        this.sessionManager = sessionManager
        reset()
    }

    override fun isSnapshotEvent(attributes: Attributes): Boolean = synchronized(lock) {
        val last = lastSnapshotAt
        // With lastSnapshotAt at 10000, an event at 70000 is promoted since 60000 ≥ 60000, while
        // one at 69999 is not.
        last == null || pendingTrigger != null || attributes.isErrorEvent() ||
            clock.currentTimeMillis - last >= ISnapshotManager.SNAPSHOT_INTERVAL
    }

    override fun resolveSnapshotEvent(attributes: Attributes): SnapshotPromotion? = synchronized(lock) {
        // isSnapshotEvent takes lock again here; synchronized is reentrant, so this does not
        // deadlock.
        if (!isSnapshotEvent(attributes)) return null
        lastSnapshotAt = clock.currentTimeMillis
        val trigger = pendingTrigger
        // Clearing the trigger means only one event carries it; restorePendingSnapshotTrigger can
        // put it back.
        pendingTrigger = null
        SnapshotPromotion(trigger)
    }

    override fun triggerSnapshotOnNextEvent(userContext: UserContext) = synchronized(lock) {
        pendingTrigger = PendingSnapshotTrigger(userContext)
    }

    override fun restorePendingSnapshotTrigger(trigger: PendingSnapshotTrigger) = synchronized(lock) {
        // A trigger armed since then is newer and stays.
        if (pendingTrigger == null) pendingTrigger = trigger
    }

    override fun generateSnapshotContext(): SnapshotContext = synchronized(lock) {
        SnapshotContext(
            timestamp = clock.currentTimeMillis,
            errorCount = errorCount,
            actionCount = actionCount,
            viewCount = uniqueScreens.size,
            hasRecording = SessionReplayInternal.hasRecording(),
        )
    }

    override fun registerError() = synchronized(lock) { errorCount++; Unit }

    /**
     * Never goes below zero, so an extra unregister is ignored.
     */
    override fun unregisterError() = synchronized(lock) { if (errorCount > 0) errorCount--; Unit }

    override fun registerAction() = synchronized(lock) { actionCount++; Unit }

    /**
     * A set ignores repeated names, so viewCount counts distinct screens.
     */
    override fun registerUniqueScreen(screenName: String) = synchronized(lock) { uniqueScreens.add(screenName); Unit }

    override fun reset() = synchronized(lock) {
        errorCount = 0
        actionCount = 0
        uniqueScreens.clear()
        lastSnapshotAt = null
        pendingTrigger = null
    }
}
