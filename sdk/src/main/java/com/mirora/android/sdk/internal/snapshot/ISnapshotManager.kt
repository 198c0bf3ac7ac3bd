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
     * Checks if the provided attributes correspond to a snapshot-related event.
     *
     * @param attributes The attributes to be evaluated.
     * @return True if the attributes indicate a snapshot-related event, false otherwise.
     */
    fun isSnapshotEvent(attributes: Attributes): Boolean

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

    /**
     * Generates the snapshot context.
     *
     * @return A [SnapshotContext] object containing relevant context information.
     */
    fun generateSnapshotContext(): SnapshotContext

    /**
     * Registers an error event in the snapshot manager.
     */
    fun registerError()

    /**
     * Unregisters an error event in the snapshot manager.
     */
    fun unregisterError()

    /**
     * Registers an action event in the snapshot manager.
     */
    fun registerAction()

    /**
     * Registers a unique screen being viewed in the application.
     *
     * @param screenName The name of the screen being viewed.
     */
    fun registerUniqueScreen(screenName: String)

    /**
     * Resets the snapshot manager's state.
     */
    fun reset()

    companion object {
        // A compile-time constant on the companion, so every implementation shares one value
        // without needing an instance.
        const val SNAPSHOT_INTERVAL = 60000
    }
}
