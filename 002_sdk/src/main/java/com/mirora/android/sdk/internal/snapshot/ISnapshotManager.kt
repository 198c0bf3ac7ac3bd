package com.mirora.android.sdk.internal.snapshot

import com.mirora.android.sdk.internal.infrastructure.clock.IClock
import com.mirora.android.sdk.internal.session.configuration.ISessionConfigurationsManager
import com.mirora.android.sdk.model.SnapshotContext
import com.mirora.android.sdk.model.UserContext
import io.opentelemetry.api.common.Attributes

/**
 * Implementations draw configuration and time from the configurationsManager and clock exposed
 * here.
 */
internal interface ISnapshotManager {
    val configurationsManager: ISessionConfigurationsManager
    val clock: IClock

    /**
     * Decides whether the about-to-be-emitted event should be promoted to a snapshot-event.
     */
    fun resolveSnapshotEvent(
        attributes: Attributes,
    ): SnapshotPromotion?

    /**
     * Arms a pending snapshot trigger with the given user context.
     */
    fun triggerSnapshotOnNextEvent(userContext: UserContext)

    /**
     * Re-arms a previously claimed pending trigger.
     */
    fun restorePendingSnapshotTrigger(trigger: PendingSnapshotTrigger)

    fun generateSnapshotContext(): SnapshotContext

    fun registerError()

    fun unregisterError()

    fun registerAction()

    fun registerUniqueScreen(screenName: String)

    fun reset()

    companion object {
        // A compile-time constant on the companion, so every implementation shares one value
        // without needing an instance.
        const val SNAPSHOT_INTERVAL = 60000
    }
}
